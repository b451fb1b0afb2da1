package de.velvitra.android.util;

import android.content.Context;

import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.licenses.MozillaPublicLicense20;

/**
 * The MPL 2.0, under the name that the notices file gives the PDF library's licence. Its texts are
 * the ones that the licences dialog library ships.
 */
public class MozillaLicense extends License {
    private final License texts = new MozillaPublicLicense20();

    @Override
    public String getName() {
        return "Mozilla Public License 2.0";
    }

    @Override
    public String readSummaryTextFromResources(Context context) {
        return texts.readSummaryTextFromResources(context);
    }

    @Override
    public String readFullTextFromResources(Context context) {
        return texts.readFullTextFromResources(context);
    }

    @Override
    public String getVersion() {
        return texts.getVersion();
    }

    @Override
    public String getUrl() {
        return texts.getUrl();
    }
}
