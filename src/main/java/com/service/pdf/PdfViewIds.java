/*
 * Holds the view ids of the size dialog's checkbox and text field.
 */
package com.service.pdf;

public final class PdfViewIds {

	public final static int checkBoxId = R.id.checkBox;
	public final static int editTextId = R.id.editText;
}
