/*
 * Gathers the string resource ids the PDF code uses into one class, so callers name a text by its
 * role, such as sizeInfo, instead of by its resource name.
 */
package com.service.pdf;

/**
 * Texts of the PDF settings (size dialog, autosize label, recommended-form prompt) and of the form filler.
 */
public final class PdfStringIds {

	/**
	 * Each field is a static final copy of an R.string id taken when the class loads. Changing a
	 * text means editing the resource, not this class.
	 */
	public final static int autosize = R.string.pdf_autosize;
	public final static int sizeInfo = R.string.pdf_size_info;
	public final static int recommendedFormTitle = R.string.pdf_recommended_form_title;
	public final static int recommendedFormText = R.string.pdf_recommended_form_text;
	public final static int recommendedFormFirstLine = R.string.pdf_recommended_form_line1;
	public final static int recommendedFormSecondLine = R.string.pdf_recommended_form_line2;
	public final static int recommendedFormThirdLine = R.string.pdf_recommended_form_line3;
	public final static int recommendedFormFourthLine = R.string.pdf_recommended_form_line4;
	public final static int recommendedFormFooter = R.string.pdf_recommended_form_footer;
	public final static int fileUndefined = R.string.pdf_file_undefined;
	public final static int fileNotFound = R.string.pdf_file_not_found;
	public final static int noFormFields = R.string.pdf_no_form_fields;
	public final static int reportTitle = R.string.pdf_report_title;
	public final static int reportMessage = R.string.pdf_report_message;
	public final static int reportQuestion = R.string.pdf_report_question;
	public final static int pdfOffFormat = R.string.pdf_off_format;
	public final static int pdfOffHint = R.string.pdf_off_hint;
}
