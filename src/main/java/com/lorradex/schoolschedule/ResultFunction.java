/*
 * Accepts one result and forwards it with two stored values: kind 0 treats it as a Boolean delete
 * decision for ContactsCalendarApis, kind 1 as a File for a PdfActivity save request with a
 * String, and any other kind as a saved File passed to WebViewActivity with a PdfReaderConfig.
 */
package com.lorradex.schoolschedule;

import kotlin.jvm.functions.Function1;
import java.io.File;

import pdf.viewer.PdfReaderConfig;

public final class ResultFunction implements Function1 {

    public final Object owner;
    public final Object extra;

    public final int kind;

    public ResultFunction(Object obj, Object obj2, int kind) {
        this.kind = kind;
        this.owner = obj;
        this.extra = obj2;
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ContactsCalendarApis.onDeleteDecision((ContactsCalendarApis) this.owner, (Function1) this.extra, (Boolean) obj);
            case 1:
                return PdfActivity.requestSave((PdfActivity) this.owner, (String) this.extra, (File) obj);
            default:
                return WebViewActivity.onSavedFileReady((WebViewActivity) this.owner, (PdfReaderConfig) this.extra, (File) obj);
        }
    }

}
