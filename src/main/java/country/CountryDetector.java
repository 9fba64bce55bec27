/*
 * Finds a two-letter country code from the SIM, then the network, then the locale, and maps it to
 * a dialling code by searching the space-separated CODES string.
 */
package country;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** The user's country: the SIM's, else the network's, else the locale's; and its dialling code. */
public class CountryDetector {
    /**
     * Each token is a two-letter code followed by digits and then a space; the trailing space
     * after the last token lets the lookup find where it ends.
     */
    private static final String CODES = "US1 CA1 DO1 PR1 JM1 TT1 BS1 BB1 MX52 GT502 SV503 HN504 NI505 CR506 PA507 HT509 CU53 "
            + "AR54 BR55 CL56 CO57 VE58 PE51 BO591 GY592 EC593 PY595 SR597 UY598 "
            + "GB44 IE353 FR33 ES34 PT351 IT39 DE49 AT43 CH41 NL31 BE32 LU352 DK45 SE46 NO47 FI358 IS354 PL48 CZ420 "
            + "SK421 HU36 RO40 BG359 GR30 HR385 SI386 RS381 BA387 ME382 MK389 AL355 UA380 BY375 MD373 LT370 LV371 "
            + "EE372 RU7 KZ7 TR90 CY357 MT356 GE995 AM374 AZ994 "
            + "ZA27 NG234 GH233 KE254 TZ255 UG256 ZM260 ZW263 MZ258 AO244 CD243 CG242 CM237 CI225 SN221 ET251 EG20 "
            + "MA212 DZ213 TN216 MW265 RW250 BJ229 TG228 BF226 ML223 GA241 MG261 BI257 LR231 SL232 NA264 BW267 "
            + "IN91 PK92 BD880 LK94 NP977 CN86 JP81 KR82 TW886 HK852 PH63 ID62 MY60 SG65 TH66 VN84 KH855 MM95 "
            + "AU61 NZ64 FJ679 PG675 SB677 IL972 SA966 AE971 IR98 IQ964 JO962 LB961 ";

    /** ISO 3166 alpha-2 code in upper case, such as "BR". */
    public String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if ((country == null || country.isEmpty()) && telephony != null)
            country = telephony.getNetworkCountryIso();
        if (country == null || country.isEmpty())
            country = context.getResources().getConfiguration().locale.getCountry();
        // Locale.US keeps the upper-casing independent of the device language.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** The country's international dialling code without "+", such as "55"; empty when unknown. */
    public String getDialingCode(Context context) {
        String country = getCountryCode(context);
        // Anything but two characters, including an empty result, has no dialling code.
        if (country.length() != 2)
            return "";
        int index = CODES.indexOf(country);
        // A match counts only at the start of the string or right after a space; "US" is found at
        // index 0, where the loop does not run.
        while (index > 0 && CODES.charAt(index - 1) != ' ')
            index = CODES.indexOf(country, index + 1);
        // The digits run from two past the match to the next space: "BR" finds "BR55 " and returns
        // "55". No match gives "".
        return index < 0 ? "" : CODES.substring(index + 2, CODES.indexOf(' ', index));
    }
}
