/*
 * Accumulates an HTML message in a StringBuilder that starts with an opening html/body header. Its
 * append methods add bold titles, bullet items, indented body lines and breaks. The finished text
 * is rendered as a Spanned, as plain text or as text with asterisks, or it is sent by email
 * through ErrorReporter. sectionCount is the state shared between the title methods: it puts a
 * line break before every title after the first.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.export.ExportHelper.ExportCallback;
import app.resources.StringRes;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Helper class to generate HTML formatted messages
 */
public class HtmlBuilder {

    private Context context;

    public HtmlBuilder(Context context) {
        this.context = context;
        // The header must be the only content written at construction, because isEmpty compares
        // the buffer length against HEADER.
        html.append(HEADER);
    }

    private String escapeLineBreaks(String s) {
        // Each newline becomes one break tag, so multi-line text keeps its lines in the HTML.
        return s.replace("\n", "<br></br>");
    }

    private boolean hasVisibleText(TextView view) {
        // Only VISIBLE views count. INVISIBLE or GONE views and blank text are ignored.
        return view.getVisibility() == View.VISIBLE && !StringUtils.isBlank(view.getText().toString());
    }

    private boolean anyVisibleText(TextView... views) {
        for (TextView view : views) {
            if (hasVisibleText(view))
                return true;
        }
        return false;
    }

    public String toTextWithStars() {
        String s = toString();
        // Bold markers become asterisks before fromHtml strips the remaining tags. For example,
        // "<b>Name:</b>" becomes "*Name:*".
        s = s.replace("<b>", "*");
        s = s.replace("</b>", "*");
        Spanned spanned = Html.fromHtml(s);
        return spanned.toString();
    }

    public void shareWithAttachment(ExportCallback defaultOperation, String subject, Uri attachment, String... addresses) {
        // Only the Send callback passes true. The built HTML, with closing tags added, becomes the
        // message body.
        ErrorReporter.sendEmail(context, defaultOperation == ExportCallback.Send, subject, toString(), attachment, addresses);
    }

    public void share(ExportCallback callback, String subject, String... addresses) {
        shareWithAttachment(callback, subject, null, addresses);
    }

    public void appendTitle(int title) {
        appendTitleRes(title, true);
    }

    public void appendTitleRes(int title, boolean appendLineBreak) {
        appendBoldTitle(context.getResources().getString(title), appendLineBreak);
    }
	
	public void appendSectionIfVisible(int sectionTitle, TextView... views) {
		// The heading is written only when at least one view has visible text, so an empty section
		// leaves no trace.
		if (anyVisibleText(views)) {
			appendTitle(sectionTitle);
			for (TextView textView : views) {
				if (hasVisibleText(textView))
					appendItem(textView.getText().toString());
			}
		}
	}

    public void appendSectionIfAnyText(int sectionTitle, String... values) {
        if (hasAnyText(values)) {
            appendTitle(sectionTitle);
            for (String s : values) {
                if (!StringUtils.isBlank(s))
                    appendItem(s);
            }
        }
    }
	
	public void appendTitleText(String title) {
		appendBoldTitle(title, true);
	}
	
	public void appendBoldTitle(String title, boolean appendLineBreak) {
		// For titles A then B, both with line breaks, the output is
		// "<b>A…</b><br></br><br></br><b>B…</b><br></br>". The first title gets no leading break.
		if (sectionCount > 0)
			appendLineBreak();
		html
			.append("<b>")
			.append(title)
            .append(context.getResources().getString(StringRes.title_suffix))
			.append("</b>");
        if (appendLineBreak)
		    appendLineBreak();
		// Titles written without a trailing break still count, so the next title still gets its
		// leading break.
		sectionCount++;
	}

    public void appendMessageSection(String message) {
        appendSectionIfAnyText(StringRes.message_title, message);
    }

    public void appendItemNumber(int formatKey, int value) {
        // String.valueOf never yields a blank string, so the value check always passes, even for
        // 0.
        appendItemFormatted(formatKey, String.valueOf(value));
    }

    public void appendItemFormatted(int formatKey, String value) {
        if (!StringUtils.isBlank(value))
            appendItem(StringUtils.formatLabel(context, formatKey, value));
    }

    public void appendLabeledItem(String label, String value) {
        if (!StringUtils.isBlank(value))
            appendItem(StringUtils.formatLabeledValue(context, label, value));
    }

	public boolean appendItem(String item) {
		// Blank items are dropped and return false. appendItems depends on that return value.
		if (!StringUtils.isBlank(item)) {
			html
			.append("<small>")
			.append("\u2022 ")
			.append(escapeLineBreaks(item))
			.append("</small>")
			.append("<br></br>");
			return true;
		}
		return false;
	}

    public void appendItems(String... items) {
        boolean hasAppended = false;
        for (String item : items) {
            // Blank items are skipped until one is actually appended as the bullet. Every later
            // item becomes an indented body line. For example, ("", "a", "b") gives bullet "a"
            // followed by indented "b".
            if (!hasAppended) {
                hasAppended = appendItem(item);
            }
            else {
                appendSectionBody(item);
            }
        }
    }

	public String toPlainText() {
	    return toSpanned().toString();
	}

    public HtmlBuilder appendRaw(String value) {
        html.append(value);
        return this;
    }
	
	private int sectionCount;
	private static final String HEADER = "<!DOCTYPE html>" + "<html>" + "<body>";
	private StringBuilder html = new StringBuilder();

	public HtmlBuilder appendBoldLine(String text) {
        // Blank text writes nothing and leaves sectionCount unchanged.
        if (!StringUtils.isBlank(text)) {
            html
                    .append("<b>")
                    .append(escapeLineBreaks(text))
                    .append("</b> ")
                    .append("<br></br>");
        }
        return this;
	}
	
	public HtmlBuilder appendLineBreak() {
		html
			.append("<br></br>");
		return this;
	}

    public HtmlBuilder appendSpacer() {
        html.append("<small>&nbsp</small>");
        return this;
    }

    public HtmlBuilder appendSectionBody(String text) {
        if (!StringUtils.isBlank(text)) {
            // Three spacers indent the body text under the preceding bullet.
            appendSpacer()
                    .appendSpacer()
                    .appendSpacer();
            html
                    .append("<small>")
                    .append(escapeLineBreaks(text))
                    .append("</small>")
                    .append("<br></br>");
        }
        return this;
    }
	
	@Override
	public String toString() {
		// The closing tags are added to a copy on every call and the buffer is left untouched, so
		// appending can continue after rendering.
		return html.toString() + "</body>" + "</html>";
	}

    public boolean hasAnyText(String... values) {
        for (String s : values) {
            if (!StringUtils.isBlank(s))
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        // Returns true only when nothing has been appended since construction, or when only empty
        // strings were passed to appendRaw.
        return html.length() == HEADER.length();
    }

    public Spanned toSpanned() {
        return Html.fromHtml(this.toString());
    }
}
