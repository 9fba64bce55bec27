/*
 * Holds the layout resource id used for the size input dialog.
 */
package com.service.pdf;

public final class PdfLayoutIds {

    public final static int dialogLayoutId = R.layout.dialog_layout;
}
