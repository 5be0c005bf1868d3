/*
 * Runs one of two deferred steps for the PDF viewer, picked by kind when invoked. Kind 0 copies
 * the document produced by the thunk into a fresh cache file and returns that file. Any other kind
 * swaps the reader's content for a fallback panel and returns Unit. The panel is created on the
 * first fallback call and kept on the reader, while the progress bar, title, document and bottom
 * bar are reset and onError is called on every such call.
 */
package pdf.viewer

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.lorradex.schoolschedule.ApiInvokeThunk
import com.lorradex.schoolschedule.R
import java.io.File
import java.io.InputStream

/**
 * With [kind] 0, [target] is the [PdfView] and [argument] the [ApiInvokeThunk]: the document is written to a
 * new cache file, which is returned. Otherwise [target] is the [PdfReaderView] and [argument] the
 * [ComponentActivity]: the fallback panel is shown.
 */
class DeferredAction(
    val target: android.widget.FrameLayout,
    val argument: Any?,
    val kind: Int,
) : () -> Any? {

    override operator fun invoke(): Any? = when (kind) {
        0 -> {
            // These casts throw ClassCastException if target and argument do not match kind.
            val view = target as PdfView
            val response = argument as ApiInvokeThunk
            // createTempFile gives the file a unique name in the cache directory; renderFile is
            // set before writing begins, so the view already holds the output file while
            // writePdfToFile runs.
            val output = File.createTempFile("pdf_document_", ".pdf", view.context.cacheDir).also { view.renderFile = it }
            // The thunk is called inside the lambda, so the response is requested only when
            // writePdfToFile invokes it.
            view.writePdfToFile({ response() as InputStream }, output)
            output
        }
        else -> {
            val reader = target as PdfReaderView
            val activity = argument as ComponentActivity
            reader.progressBar?.visibility = View.GONE
            reader.titleView?.text = ShellTextStore.text(activity, R.string.pdf_reader_unavailable_title)
            val palette = reader.palette
            val density = reader.density
            val accent = reader.accentColor
            // INVISIBLE keeps the document's layout space, while the progress bar and bottom bar
            // are removed from layout with GONE.
            reader.document.visibility = View.INVISIBLE
            reader.bottomBar?.visibility = View.GONE
            // The panel is built once and kept in errorPanel. Later calls only reset the views
            // above and call onError again.
            if (reader.errorPanel == null) {
                val panel = android.widget.LinearLayout(reader.context).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(
                        reader.dpToPx(24),
                        reader.dpToPx(24),
                        reader.dpToPx(24),
                        reader.dpToPx(24),
                    )
                    background = PdfReaderView.roundedBackground(
                        24f * density,
                        palette.toolbarBackground,
                    )
                    elevation = 2f * density
                }
                panel.addView(
                    android.widget.FrameLayout(reader.context).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            // Accent at alpha 36 of 255, about 14 percent, filling an oval behind
                            // the icon; the back button's background reuses this tint.
                            setColor(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 36))
                        }
                        // A 28 dp icon centered in the 56 dp circle.
                        addView(
                            ImageView(reader.context).apply {
                                setImageResource(R.drawable.pdf_picture_as_pdf)
                                imageTintList = ColorStateList.valueOf(accent)
                            },
                            android.widget.FrameLayout.LayoutParams(
                                reader.dpToPx(28),
                                reader.dpToPx(28),
                                Gravity.CENTER,
                            ),
                        )
                    },
                    android.widget.LinearLayout.LayoutParams(
                        reader.dpToPx(56),
                        reader.dpToPx(56),
                    ),
                )
                panel.addView(
                    TextView(reader.context).apply {
                        text = ShellTextStore.text(context, R.string.pdf_reader_unavailable)
                        setTextColor(palette.primaryText)
                        textSize = 16f
                        gravity = Gravity.CENTER
                        setPadding(0, reader.dpToPx(16), 0, 0)
                    },
                    android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                // The back button exists only if onBack was set when the panel was first built;
                // because the panel is reused, an onBack set later gets no button.
                reader.onBack?.let { back ->
                    panel.addView(
                        Button(
                            reader.context,
                            null,
                            android.R.attr.borderlessButtonStyle,
                        ).apply {
                            text = ShellTextStore.text(context, R.string.pdf_reader_back)
                            isAllCaps = false
                            setTextColor(accent)
                            // Press ripple in accent at alpha 61 over a rounded fill in accent at
                            // alpha 36, with the corner radius scaled by density.
                            background = RippleDrawable(
                                ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 61)),
                                PdfReaderView.roundedBackground(
                                    20f * density,
                                    androidx.core.graphics.ColorUtils.setAlphaComponent(accent, 36),
                                ),
                                null,
                            )
                            setPadding(
                                reader.dpToPx(24),
                                0,
                                reader.dpToPx(24),
                                0,
                            )
                            // The click invokes the onBack value captured when the panel was
                            // built.
                            setOnClickListener { back() }
                        },
                        android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            reader.dpToPx(40),
                        ).apply {
                            topMargin = reader.dpToPx(16)
                        },
                    )
                }
                // Storing the panel here is what makes later calls skip the build.
                reader.errorPanel = panel
                // The panel width is the smaller of 360 dp and the screen width less 48 dp; for
                // example, with dpToPx(360) at 720, dpToPx(48) at 96 and a 600 px screen,
                // availableWidth is 504 and the panel is 504 px wide.
                val desiredWidth = reader.dpToPx(360)
                val availableWidth = reader.resources.displayMetrics.widthPixels - reader.dpToPx(48)
                reader.contentFrame.addView(
                    panel,
                    android.widget.FrameLayout.LayoutParams(
                        if (desiredWidth > availableWidth) availableWidth else desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ),
                )
            }
            // Called on every fallback call, the first included, once the panel is in place.
            reader.onError?.invoke()
            // The when's value is what invoke returns, so this branch ends in Unit explicitly.
            Unit
        }
    }
}
