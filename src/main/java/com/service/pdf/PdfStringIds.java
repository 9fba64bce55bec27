package com.service.pdf;

/**
 * Texts of the PDF settings: the size dialog, the autosize label and the recommended-form prompt.
 */
public final class PdfStringIds {

	public final static int autosize = R.string.pdf_autosize;
	public final static int sizeInfo = R.string.pdf_size_info;
	public final static int recommendedFormTitle = R.string.pdf_recommended_form_title;
	public final static int recommendedFormText = R.string.pdf_recommended_form_text;
	public final static int recommendedFormFirstLine = R.string.pdf_recommended_form_line1;
	public final static int recommendedFormSecondLine = R.string.pdf_recommended_form_line2;
	public final static int recommendedFormThirdLine = R.string.pdf_recommended_form_line3;
	public final static int recommendedFormFourthLine = R.string.pdf_recommended_form_line4;
	public final static int recommendedFormFooter = R.string.pdf_recommended_form_footer;
}
