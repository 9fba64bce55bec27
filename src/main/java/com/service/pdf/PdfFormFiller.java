/*
 * Wraps an iText reader and stamper to open a PDF form and fill its fields. It writes the result
 * to a target document, to memory, or back over the source file. openReader and openPath open for
 * inspection only. openToFile and openInMemory also create a stamper, whose AcroFields take
 * setTextField, setIntField and fillField. Each open path runs mergeAnnotationsIntoFields first,
 * so forms without a field list still expose their widgets. releaseResources closes the stamper,
 * reader and streams once work is done, and mergeDocuments flattens several in-memory fillers and
 * joins them into one file.
 */
package com.service.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;

import com.service.common.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.export.ExportHelper;
import app.export.ExportHelper.DocumentSource;
import util.ErrorReporter;
import util.StringUtils;

public class PdfFormFiller {

	/**
	 * Set by every open method and read by the merge step, the stamper and writeToFile; nulled by
	 * releaseResources.
	 */
	private PdfReader reader = null;
	/**
	 * Taken from the reader after openReader or openPath, and from the stamper after openToFile or
	 * openInMemory; only the stamper's fields reach the output.
	 */
	private AcroFields acroFields;
	private PdfStamper stamper = null;
	/**
	 * Output of openToFile and saveToTarget; when it is non-null at release,
	 * targetFile.finishWrite runs after it is closed.
	 */
	private OutputStream os = null;
	/**
	 * Holds the stamped bytes from openInMemory until saveToTarget or mergeDocuments consumes
	 * them.
	 */
	private ByteArrayOutputStream memoryStream = null;
	public Context context;
	/**
	 * True once annotations were added to the field list, meaning the document was changed and
	 * needs writing back.
	 */
	boolean annotsMerged;
	/**
	 * Set only after canUseSource accepts the document; promptErrorReport builds the fallback file
	 * name from it.
	 */
	private DocumentSource sourceFile;
	private DocumentSource targetFile;


	/*
	 * Constructor
	 */
	public PdfFormFiller(Activity context) {
		this.context = context;
	}
	
	
	/**
	 * Reports an undefined source to the user and returns false; otherwise the source's own access
	 * check decides.
	 */
	public static boolean canUseSource(Context context, DocumentSource source) {
		if (source.isUndefined()) {
			ErrorReporter.showMessage(context, PdfStringIds.fileUndefined);
			return false;
		}
		return source.checkAccess(context, true);
	}
		
	
	/**
	 * The name is made valid for a file and ".pdf" is appended, so a page name "Form" becomes
	 * "Form.pdf" if it is already valid.
	 */
	private static String pdfFileName(String name) {
		
		return ExportHelper.getValidFileName(name).concat(".pdf");
	}
	
	
	// Forms without a field list get the page annotations registered as their fields
	private void mergeAnnotationsIntoFields() {
		
		// Reset first so a previous open cannot leave the flag set. The method only acts when the
		// reader reports zero fields and the catalog has an AcroForm dictionary; a missing Fields
		// array is created.
		annotsMerged = false;
		if (reader.getAcroFields().getFields().size() == 0) {
			
			PdfDictionary root = reader.getCatalog();
			PdfDictionary acroForm = root.getAsDict(PdfName.ACROFORM);
			if (acroForm != null) {
				PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
				if (fields == null) {
					fields = new PdfArray();
					acroForm.put(PdfName.FIELDS, fields);
				}
				// iText numbers pages from 1, so the loop runs from 1 to getNumberOfPages
				// inclusive, skipping pages without an Annots array.
				for (int page = 1; page <= reader.getNumberOfPages(); ++page) {
					PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
					if (annots == null) {
						continue;
					}
					for (int i = 0; i < annots.size(); ++i) {
						// Each entry is added as an indirect reference, so the field list points
						// at the same widget objects as the page.
						fields.add(annots.getAsIndirectObject(i));
					}
				}
				annotsMerged = true;
			}
		}
	}


	/**
	 * Closing the stamper writes the stamped document into its output stream. The field is then
	 * nulled, so a second call does nothing. Failures are logged, not thrown.
	 */
	private void closeStamper() {
		
		try {
			if (stamper != null) {
				stamper.close();
				stamper = null;
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}
	
	
	/**
	 * Identity-H encoding with embedding lets generated appearances show characters that the
	 * form's own fonts may lack.
	 */
	private BaseFont loadSubstitutionFont() throws DocumentException, IOException {
		
		return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
}


	private ByteArrayOutputStream getMemoryStream() {

		return memoryStream;
	}
	
	
	private boolean selectSource(DocumentSource source) {
		
		if (canUseSource(context, source)) {
			sourceFile = source;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Annotations are merged into the reader before the stamper is created so the stamper's
	 * AcroFields include them. It returns false with a dialog when there are no fields. A missing
	 * file gives a warning, and any other error is logged. The reader and stamper stay open for
	 * releaseResources to close.
	 */
	private boolean openStamper(DocumentSource source, boolean embedFont, OutputStream os) {
		
		try {
			reader = new PdfReader(source.openInputStream(context));
			mergeAnnotationsIntoFields();
			stamper = new PdfStamper(reader, os);
			acroFields = stamper.getAcroFields();
			if (!hasFields()) {
				showErrorDialog(source);
				return false;
			}
			// Values are drawn into new appearance streams so viewers show the filled text.
			acroFields.setGenerateAppearances(true);
			if (embedFont) {
				acroFields.addSubstitutionFont(loadSubstitutionFont());
			}
			return true;
		} catch (FileNotFoundException fe) {
			ErrorReporter.showWarning(context, PdfStringIds.fileNotFound);
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
		return false;
	}


	/**
	 * Needs an open stamper; mergeDocuments uses it so copied pages carry fixed content instead of
	 * editable fields.
	 */
	public void setFormFlattening(boolean value) {

		stamper.setFormFlattening(value);
	}


	/**
	 * Shows only when the context is an Activity; posting to the UI thread lets it be called from
	 * worker threads.
	 */
	void showErrorDialog(final DocumentSource source) {

		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(context)
							.setTitle(source.getName(context))
							.setIcon(AppHelper.getAppIcon(context))
							.setMessage(PdfStringIds.noFormFields)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			});
		}
	}

	
	/**
	 * Opens read-only, without a stamper. Content URIs are read through a file descriptor, which
	 * is closed in finally after PdfReader has parsed the stream. Other sources go through
	 * openFile.
	 */
	public boolean openReader(DocumentSource source) {

		if (source.isContentUri()) {
			FileInputStream is = null;
			ParcelFileDescriptor fileDescriptor = null;
			try {
				fileDescriptor = context.getContentResolver().openFileDescriptor(source.getUri(), "r");
				is = new FileInputStream(fileDescriptor.getFileDescriptor());
				reader = new PdfReader(is);
				mergeAnnotationsIntoFields();
				acroFields = reader.getAcroFields();
				return true;
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
			finally {
				ExportHelper.closeQuietly(is);
				ExportHelper.closeQuietly(fileDescriptor);
			}
		}
		else return openFile(source.getFile());
		return false;
	}


	public boolean openFile(File file) {

		return openPath(file.getAbsolutePath());
	}


	public boolean openPath(String strAbsPathIn) {

		try {
			reader = new PdfReader(strAbsPathIn);
			mergeAnnotationsIntoFields();
			acroFields = reader.getAcroFields();
			return true;
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
		return false;
	}


	/**
	 * Returns false without opening anything when the source is refused or the target stream
	 * cannot be opened. The target is kept so releaseResources can finish the write.
	 */
	public boolean openToFile(DocumentSource source, boolean embedFont, DocumentSource targetFile, String pageName) {

		try {
			if (!selectSource(source)) {
				return false;
			}
			this.targetFile = targetFile;
			os = targetFile.openOutputStream(context, pdfFileName(pageName));
			if (os == null) {
				return false;
			}
			return openStamper(source, embedFont, os);
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
		return false;
	}


	public boolean openInMemory(DocumentSource source, boolean embedFont) {
		
		if (!selectSource(source)) {
			return false;
		}
		memoryStream = new ByteArrayOutputStream();
		return openStamper(source, embedFont, memoryStream);
	}


	/**
	 * Does nothing unless a stamper is open. With no target set, as in memory mode, field names
	 * are written into the text fields. The document is then saved to the export folder as
	 * "NotRecognized_" plus the source name. Everything is released before a dialog offers to send
	 * a report attaching the target's share URI.
	 */
	public void promptErrorReport() {

		if (stamper == null) {
			return;
		}
		prepareFields();
		if (targetFile == null) {
			saveToTarget(ExportHelper.getExportFolder(context), "NotRecognized_".concat(sourceFile.getName(context)));
		}
		releaseResources();

		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(context)
							.setTitle(PdfStringIds.reportTitle)
							.setMessage(StringUtils.joinStrings(context, PdfStringIds.reportMessage, PdfStringIds.reportQuestion))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										ErrorReporter.sendEmail(context, PdfStringIds.reportTitle,
												StringUtils.append(context.getString(PdfStringIds.reportTitle), " (".concat(ErrorReporter.getVersionName(context)).concat(")")),
												context.getString(PdfStringIds.reportMessage), getTargetUri(),
												"feedback@mail.example");
									} catch (Exception e) {
										ErrorReporter.logException(e, context);
									}
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();
				}
			});
		}
	}
	
	
	/**
	 * The stamper is closed first because closing it flushes into os or memoryStream, which must
	 * still be open. Each resource is nulled after closing, so a repeated call skips it.
	 */
	public void releaseResources() {
		
		try {
			closeStamper();
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (os != null) {
				ExportHelper.closeQuietly(os);
				os = null;
				targetFile.finishWrite(context);
			}
			if (memoryStream != null) {
				ExportHelper.closeQuietly(memoryStream);
				memoryStream = null;
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}
	
	
	/**
	 * Closes the stamper to flush the in-memory document, then copies those bytes into the new
	 * target. The memory stream is closed and cleared in every case, so this works once per
	 * in-memory open.
	 */
	public boolean saveToTarget(DocumentSource targetFile, String fileName) {

		try {
			closeStamper();
			this.targetFile = targetFile;
			os = targetFile.openOutputStream(context, pdfFileName(fileName));
			if (os == null) {
				return false;
			}
			memoryStream.writeTo(os);
			return true;
		} catch (IOException e) {
			ErrorReporter.logException(e, context);
			return false;
		} finally {
			ExportHelper.closeQuietly(memoryStream);
			memoryStream = null;
		}
	}
	
	
	/**
	 * Works only for file sources. The reader is stamped unchanged into a memory buffer, and only
	 * then is the source file opened and overwritten. Errors such as OutOfMemoryError are caught
	 * too and reported as failure.
	 */
	public boolean writeToFile(DocumentSource source) {

		if (!source.isFile()) return false;
		FileOutputStream fos = null;
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			stamper = new PdfStamper(reader, outStream);
			stamper.close();
			stamper = null;
			fos = new FileOutputStream(source.getFile());
			outStream.writeTo(fos);
		} catch (Error err) {
			ErrorReporter.logError(err, context);
			return false;
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
			return false;
		} finally {
			ExportHelper.closeQuietly(fos);
			ExportHelper.closeQuietly(outStream);
		}
		return true;
	}
	
	
	/**
	 * Needs an earlier successful open, since acroFields is set there.
	 */
	public boolean hasFields() {
		
		return acroFields.getFields().size() > 0;
	}
	
	
	public Uri getTargetUri() {
		
		return targetFile.getShareUri();
	}
	
	
	// Text fields get their own names as values so an unrecognized form can be reported
	public void prepareFields() {

		try {
			for (String key : acroFields.getFields().keySet()) { 
				System.out.println(key);
				int fieldType = acroFields.getFieldType(key);
				// Checkbox and combo fields are only read; text fields get their own name as
				// value, so a field "Name" shows "Name".
				switch (fieldType) {
					case AcroFields.FIELD_TYPE_CHECKBOX:
					case AcroFields.FIELD_TYPE_COMBO:
						acroFields.getField(key);
						break;
					case AcroFields.FIELD_TYPE_TEXT:
						acroFields.setField(key, key);
						break;
				}
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
		}
	}
	
	
	/**
	 * When on, it picks a checked state: the only state if there is one, else the second when the
	 * first is "Off", else the first. States ["Off","Yes"] give "Yes". Off clears the value with
	 * an empty string. Returns false for an empty name or a field without states.
	 */
	public boolean fillField(String fieldName, boolean on) throws DocumentException, IOException {
		
		if (StringUtils.isEmpty(fieldName)) {
			return false;
		}
		if (on) {
			String[] states = getAppearanceStates(fieldName);
			if (states == null || states.length <= 0) {
				return false;
			}
			String state;
			if (states.length == 1) {
				state = states[0];
			}
			else if (StringUtils.isEqual(states[0], "Off")) {
				state = states[1];
			}
			else {
				state = states[0];
			}
			acroFields.setField(fieldName, state);
		}
		else {
			acroFields.setField(fieldName, "");
		}
		return true;
	}
	
	
	public boolean hasField(Object fieldName) {
		
		return acroFields.getFields().containsKey(fieldName);
	}
	
	
	public String[] getAppearanceStates(String fieldName) {
		
		return acroFields.getAppearanceStates(fieldName);
	}
	
	
	/**
	 * A non-null size sets the field's text size before the value goes in; 42 is written as "42".
	 */
	public void setIntField(String fieldName, int intValue, Float size) throws DocumentException, IOException {
		
		if (StringUtils.isEmpty(fieldName)) {
			return;
		}
		if (size != null) {
			acroFields.setFieldProperty(fieldName, "textsize", size, null);
		}
		acroFields.setField(fieldName, String.valueOf(intValue));
	}
	
	
	public void setTextField(String fieldName, String fieldValue) throws DocumentException, IOException {
		
		setTextField(fieldName, fieldValue, null);
	}

	
	/**
	 * Empty values are skipped instead of written, so a field's existing value stays.
	 */
	public void setTextField(String fieldName, String fieldValue, Float size) throws DocumentException, IOException {
		
		if (StringUtils.isEmpty(fieldValue) || StringUtils.isEmpty(fieldName)) {
			return;
		}
		if (size != null) {
			acroFields.setFieldProperty(fieldName, "textsize", size, null);
		}
		acroFields.setField(fieldName, fieldValue);
	}


	/**
	 * Each filler must have been opened with openInMemory. Each one is flattened, and its stamper
	 * is closed to flush its memory stream. Its bytes are then read back and appended through
	 * PdfSmartCopy. Fillers are released again in finally so they are freed even when copying
	 * fails.
	 */
	public static boolean mergeDocuments(Context context, DocumentSource targetFile, String fileName, ArrayList<PdfFormFiller> pdfFormFillers) {

		OutputStream targetStream = null;
		try {
			Document document = new Document();
			targetStream = targetFile.openOutputStream(context, pdfFileName(fileName));
			PdfCopy pdfCopy = new PdfSmartCopy(document, targetStream);
			document.open();
			for (PdfFormFiller pdfFormFiller : pdfFormFillers) {
				pdfFormFiller.setFormFlattening(true);
				pdfFormFiller.closeStamper();
				ByteArrayOutputStream outStream = pdfFormFiller.getMemoryStream();
				PdfReader pdfReader = new PdfReader(outStream.toByteArray());
				pdfCopy.addDocument(pdfReader);
				pdfReader.close();
				pdfFormFiller.releaseResources();
			}
			pdfCopy.close();
			document.close();
			// finishWrite runs only after the document is closed, so the target holds the complete
			// file.
			targetFile.finishWrite(context);
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
			return false;
		} finally {
			for (PdfFormFiller pdfFormFiller : pdfFormFillers) {
				pdfFormFiller.releaseResources();
			}
			ExportHelper.closeQuietly(targetStream);
		}
		return true;
	}
}
