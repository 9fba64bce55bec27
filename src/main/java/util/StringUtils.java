/*
 * Null-tolerant helpers for testing, comparing, joining and formatting text, plus resource lookups
 * and bold caption styling. Most methods are thin aliases that forward to a few cores (isEmpty,
 * isBlank, areEqual, joinWith, format and styleCaptions), so a change to a core changes every
 * alias that uses it. joinWith is the hub for building display text: it drops an empty side
 * together with its separator, and pairs of strings, resource texts and labels all pass through
 * it. Null text mostly becomes empty output, but a null TextView, Context, View or pattern is
 * dereferenced directly.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.service.common.CommonUtils;

/**
 * Static text helpers. Several names stand for one operation and share its body.
 */
public class StringUtils {

    // Emptiness and equality

    public static boolean isEmpty(CharSequence text) {
        // Whitespace counts as content here, so " " is not empty; isBlank is the trimmed test.
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(TextView view) {
        // The view itself must not be null; only its text may be.
        return isEmpty(view.getText());
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    public static boolean isTextEmpty(TextView view) {
        return isEmpty(view.getText());
    }

    public static boolean isEmptyText(CharSequence text) {
        return isEmpty(text);
    }

    public static boolean isEmptyText(TextView view) {
        return isEmpty(view.getText());
    }

    public static boolean isNull(String text) {
        return text == null;
    }

    public static boolean isBlank(CharSequence text) {
        // trim removes only characters up to U+0020, so "  \n" is blank, but a non-breaking space
        // is not removed and counts as content.
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isBlank(TextView view) {
        return isBlank(view.getText());
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    public static String valueOrDefault(String text, String defaultText) {
        // An empty string falls back to the default as well, not only null.
        return isEmpty(text) ? defaultText : text;
    }

    public static boolean areEqual(String a, String b) {
        // Two nulls are equal, while null never equals any string, not even an empty one.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isSame(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean isSameText(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean sameText(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return areEqual(a, b);
    }

    /** MIME types compare without case. */
    public static boolean isSameType(String a, String b) {
        // The comparison ignores case, so "Text/Plain" matches "text/plain", and nulls compare as
        // in areEqual.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String text) {
        // Only ASCII digits are accepted, with no sign or decimal point: "42" passes, while "-1"
        // and "4.2" fail.
        return !isEmpty(text) && text.matches("[0-9]+");
    }

    /** Whether the "HH:mm" time a is later than b. */
    public static boolean isTimeAfter(String a, String b) {
        CommonUtils.TimeValue first = new CommonUtils.TimeValue(a);
        CommonUtils.TimeValue second = new CommonUtils.TimeValue(b);
        // For example, a "10:30" and b "09:15" gives true. If either TimeValue reports isEmpty,
        // the result is false, so an unset time is never later than anything.
        return !first.isEmpty() && !second.isEmpty() && second.isBefore(first);
    }

    public static boolean isHourAfter(String a, String b) {
        return isTimeAfter(a, b);
    }

    /** Letters without digits, such as a town name rather than a house number. */
    public static boolean isLikelyName(String text) {
        // The text needs at least one letter and no digit anywhere: "Oak Lane" passes, while "12b"
        // and "---" fail.
        return !isBlank(text) && text.matches("[^0-9]*\\p{L}[^0-9]*");
    }

    // Joining: empty parts are left out together with their separator

    public static String joinWith(String a, String separator, String b) {
        // For example, ("a", ", ", "b") gives "a, b", (null, ", ", "b") gives "b", and ("a", ", ",
        // null) gives "a". Two empty sides give empty text, never null.
        if (isEmpty(a))
            return nullToEmpty(b);
        if (isEmpty(b))
            return a;
        return a + separator + b;
    }

    public static String join(String a, String b) {
        return joinWith(a, " ", b);
    }

    public static String join(String a, String separator, String b) {
        return joinWith(a, separator, b);
    }

    public static String concat(String a, String b) {
        return join(a, b);
    }

    public static String concat(String... parts) {
        // Unlike join, this adds no separator and skips only nulls: ("a", null, "b") gives "ab".
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
            if (part != null)
                sb.append(part);
        return sb.toString();
    }

    public static String concatParts(String a, String b) {
        return join(a, b);
    }

    public static String combine(String a, String b) {
        return join(a, b);
    }

    public static String joinWithSpace(String a, String b) {
        return join(a, b);
    }

    public static String joinNames(String a, String b) {
        return join(a, b);
    }

    public static String formatPair(String a, String b) {
        return join(a, b);
    }

    public static String joinParts(String a, String b, String c) {
        // Parts are joined left to right, so an empty middle part leaves one space: ("a", "", "c")
        // gives "a c".
        return join(join(a, b), c);
    }

    public static String joinWithSeparator(String a, String separator, String b) {
        return joinWith(a, separator, b);
    }

    public static String joinStrings(String a, String b) {
        return joinWith(a, "/", b);
    }

    public static String appendPart(String a, String b) {
        // The separator is a bullet between spaces, so ("x", "y") gives "x • y".
        return joinWith(a, " \u2022 ", b);
    }

    public static String joinLabel(String label, String value) {
        return joinWith(label, ": ", value);
    }

    public static String joinLabelValue(Context context, String label, String value) {
        return joinLabel(label, value);
    }

    public static String formatLabelValue(Context context, String label, String value) {
        return joinLabel(label, value);
    }

    public static String formatNames(Context context, String label, String value) {
        return joinLabel(label, value);
    }

    public static String joinWithLocation(Context context, String location, String text) {
        return joinWith(location, " - ", text);
    }

    /** "<b>label:</b> value", for HtmlBuilder items. */
    public static String formatLabeledValue(Context context, String label, String value) {
        // Unlike joinLabel, the bold label and colon are always written, even with an empty value:
        // ("Date", null) gives "<b>Date:</b> ".
        return "<b>" + label + ":</b> " + nullToEmpty(value);
    }

    /** "text (date)". */
    public static String formatName(Context context, String text, String date) {
        // For example, ("Talk", "5 May") gives "Talk (5 May)", while an empty date leaves just
        // "Talk".
        return isEmpty(date) ? nullToEmpty(text) : nullToEmpty(text) + " (" + date + ")";
    }

    public static String prefixWith(String number, String text) {
        return joinWith(number, ". ", text);
    }

    public static String joinNumberTitle(String number, String title) {
        return prefixWith(number, title);
    }

    public static String appendNullable(String a, String b) {
        // There is no separator and no empty-part rule: both sides are concatenated as they are,
        // with nulls read as empty.
        return nullToEmpty(a) + nullToEmpty(b);
    }

    public static String append(String a, String b) {
        return appendNullable(a, b);
    }

    public static String joinLines(String a, String b) {
        return joinWith(a, "\n", b);
    }

    public static String concatLines(String a, String b) {
        return joinLines(a, b);
    }

    public static String joinWithBreak(String a, String b) {
        return joinLines(a, b);
    }

    public static String joinWithSection(String a, String b) {
        // A blank line sits between the parts, so the result reads as two paragraphs.
        return joinWith(a, "\n\n", b);
    }

    // Resource strings

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getStringRes(Context context, int resId) {
        return getString(context, resId);
    }

    /** A label that its value follows on the same line: "Conductor: ". */
    public static String getResourceString(Context context, int resId) {
        // The colon and space are appended here, so the resource holds only the bare label.
        return getString(context, resId) + ": ";
    }

    public static String getResourceText(Context context, int resId) {
        return getString(context, resId);
    }

    public static String getResString(Context context, int resId) {
        return getString(context, resId);
    }

    public static String toLabel(Context context, String text) {
        return nullToEmpty(text);
    }

    public static String localize(Context context, String text) {
        return toLabel(context, text);
    }

    public static String formatText(Context context, String text) {
        return toLabel(context, text);
    }

    /** The strings as paragraphs. */
    public static String joinStrings(Context context, int... resIds) {
        String text = "";
        // Starting from empty text, the first string stands alone because joinWith drops the empty
        // side, and each later one follows a blank line. A resource that resolves to empty text is
        // skipped along with its separator.
        for (int resId : resIds)
            text = joinWithSection(text, context.getString(resId));
        return text;
    }

    public static String buildString(Context context, int... resIds) {
        return joinStrings(context, resIds);
    }

    /** The strings as one paragraph, joined by spaces. */
    public static String buildMessage(Context context, int... resIds) {
        String text = "";
        // This uses the same accumulation as joinStrings, but with a single space between the
        // strings.
        for (int resId : resIds)
            text = join(text, context.getString(resId));
        return text;
    }

    public static String joinParagraphs(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String joinResources(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String getMessage(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String getTwoPartMessage(Context context, int first, int second) {
        return joinStrings(context, first, second);
    }

    public static String getStringPair(Context context, int first, int second) {
        return joinWith(context.getString(first), " - ", context.getString(second));
    }

    public static String getHeader(Context context, int title, int text) {
        return joinLabel(context.getString(title), context.getString(text));
    }

    public static String appendToString(Context context, int resId, String text) {
        return appendNullable(context.getString(resId), text);
    }

    /** An HTML font tag that colours what follows with the colour held by the string resource. */
    public static String getColorText(Context context, int resId) {
        // Only the opening tag is returned, so the colour covers the following text until a
        // closing font tag appears.
        return "<font color=\"" + context.getString(resId) + "\">";
    }

    // Formatting: a format string with one argument

    /** A pattern fills in its placeholder; a plain label is followed by the value: "Date: 5 May". */
    public static String format(String pattern, String arg) {
        // For example, "Date: %s" with "5 May" goes through String.format and gives "Date: 5 May",
        // and the plain label "Date" gives the same result through joinLabel.
        return pattern.contains("%") ? String.format(pattern, arg) : joinLabel(pattern, arg);
    }

    public static String format(Context context, String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String formatWith(String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String formatWithArg(Context context, String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String formatMessage(Context context, String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String format(Context context, int resId, String arg) {
        return format(context.getString(resId), arg);
    }

    public static String formatString(Context context, int resId, String arg) {
        return format(context, resId, arg);
    }

    public static String formatRes(Context context, int resId, String arg) {
        return format(context, resId, arg);
    }

    public static String formatResource(Context context, int resId, String arg) {
        return format(context, resId, arg);
    }

    public static String formatLabel(Context context, int resId, String arg) {
        return format(context, resId, arg);
    }

    public static String buildTitle(Context context, String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String format(Context context, int resId, int argResId) {
        // The argument resource is resolved first and is then treated as plain text inside the
        // pattern.
        return format(context, resId, context.getString(argResId));
    }

    public static String formatResource(Context context, int resId, int argResId) {
        return format(context, resId, argResId);
    }

    public static String getFormattedString(Context context, int resId, int argResId) {
        return format(context, resId, argResId);
    }

    // Caption style: bold text

    public static void styleCaption(Context context, TextView view) {
        if (view != null)
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    public static void applyCaptionStyle(Context context, TextView view) {
        styleCaption(context, view);
    }

    public static void styleCaptions(Context context, View parent, int... viewIds) {
        for (int id : viewIds)
            styleCaption(context, (TextView) parent.findViewById(id));
    }

    public static void applyCaptionStyles(Context context, View parent, int... viewIds) {
        styleCaptions(context, parent, viewIds);
    }

    public static void applyCaptionFontToView(Context context, View parent, int... viewIds) {
        styleCaptions(context, parent, viewIds);
    }

    public static void applyCaptionPair(Context context, View parent, int... viewIds) {
        styleCaptions(context, parent, viewIds);
    }

    public static void formatCaptionsInView(Context context, View parent, int... viewIds) {
        styleCaptions(context, parent, viewIds);
    }

    public static void applyCaptionStyles(Activity activity, int... viewIds) {
        // The decor view is the window's root, so ids anywhere in the activity's layout are found.
        styleCaptions(activity, activity.getWindow().getDecorView(), viewIds);
    }

    public static void applyCaptionFont(Activity activity, int... viewIds) {
        applyCaptionStyles(activity, viewIds);
    }

    public static void formatCaptions(Activity activity, int... viewIds) {
        applyCaptionStyles(activity, viewIds);
    }
}
