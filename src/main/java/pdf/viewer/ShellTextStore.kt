package pdf.viewer

import android.content.Context
import java.util.IllegalFormatException

/**
 * The app's translated texts. `texts` maps a language scope (`*` for any language) to resource
 * entry names and their text; a name with no text there falls back to the string resource.
 */
object ShellTextStore {
    @Volatile
    var texts: Map<String, Map<String, String>> = emptyMap()

    fun text(context: Context, resourceId: Int, vararg args: Any): String {
        val name = try {
            context.resources.getResourceEntryName(resourceId)
        } catch (_: Exception) {
            null
        }
        val language = context.resources.configuration.locales[0].language
        val custom = name?.let { texts[language]?.get(it) ?: texts["*"]?.get(it) }
            ?: return context.getString(resourceId, *args)
        if (args.isEmpty()) return custom
        return try {
            String.format(custom, *args)
        } catch (_: IllegalFormatException) {
            custom
        }
    }
}
