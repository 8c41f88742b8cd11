/*
 * Excludes a fixed list of app packages from the VPN tunnel and records the outcome for
 * diagnostics. applyDefaultBypass checks each candidate with the PackageManager, skips
 * browser-like names, calls addDisallowedApplication for each installed one, and publishes an
 * immutable BypassReport through a volatile static field. diagnosticsSnapshot returns that stored
 * report as JSON once a bypass run has happened; before that, it builds a fresh report from an
 * installed-package scan with no applied entries. Each candidate ends up as installed (and usually
 * applied), missing, or failed with a short reason.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VpnBypassApps {
    private static final String TAG = "VpnBypassApps";

    /**
     * Report lists follow this order, and candidate_count is this array's length, browser-like
     * entries included.
     */
    public static final String[] DEFAULT_BYPASS_PACKAGES = {
        "ru.dublgis.dgismobile",
        "ru.alfabank.mobile.android",
        "com.avito.android",
        "ru.avtodor.tr",
        "ru.beeline.services",
        "com.bitrix24.android",
        "ru.cdek.cdek",
        "ru.cdek.mobile",
        "ru.detmir",
        "ru.fssp.mobile",
        "ru.gazprombank.android.mobilebank.app",
        "ru.rostel",
        "ru.habr.android",
        "com.habr.app",
        "ru.hh.android",
        "ru.invitro",
        "ru.invitro.app",
        "com.lamoda.lite",
        "ru.leroymerlin.mobile",
        "ru.tander.magnit",
        "ru.medsi.mobile",
        "ru.medsi.app",
        "ru.megafon.mlk",
        "ru.mos.app",
        "ru.mosenergosbyt",
        "ru.mosobleirc.mobile",
        "ru.mosobleirc.app",
        "ru.mosreg.uslugi",
        "ru.mosreg.mobile",
        "ru.mts.mymts",
        "ru.spar.app",
        "ru.myspar.app",
        "ru.fns.lkfl",
        "ru.ozon.app.android",
        "ru.russianpost.android",
        "ru.rendezvous.app",
        "ru.reso.mobile",
        "ru.rutube.app",
        "ru.rzd.pass",
        "ru.sberbankmobile",
        "ru.tele2.mytele2",
        "com.idamob.tinkoff.android",
        "ru.vkusnoitochka.app",
        "ru.vkusvill",
        "ru.vtb24.mobilebanking.android",
        "com.wildberries.ru",
        "ru.x5club",
        "ru.pyaterochka.app",
        "ru.perekrestok.app",
        "com.alibaba.aliexpresshd",
        "ru.cian.main",
        "ru.dzen.android",
        "com.yandex.zen",
        "ru.geekbrains",
        "ru.mail.mailapp",
        "ru.mail.cloud",
        "ru.mail.news",
        "ru.oneme.app",
        "ru.ok.android",
        "ru.vk.store",
        "ru.sferum.android",
        "ru.skillbox.skillbox",
        "ru.skillbox.mobile",
        "ru.ok.tamtam",
        "ru.tetrika.app",
        "ru.uchi",
        "ru.uchi.app",
        "com.vkontakte.android",
        "com.vkplay.app",
        "ru.vk.video",
        "ru.mail.youla",
        "ru.yandex.searchplugin",
        "ru.auto.ara",
        "ru.yandex.business",
        "ru.yandex.cloud",
        "ru.yandex.disk",
        "ru.kinopoisk",
        "ru.yandex.mail",
        "ru.yandex.yandexmaps",
        "ru.beru.android",
        "ru.yandex.market",
        "ru.yandex.music",
        "ru.yandex.taxi",
        "ru.yandex.travel",
        "ru.yandex.eda",
        "ru.yandex.lavka",
        "ru.yandex.translate",
        "ru.yandex.androidkeyboard"
    };

    /**
     * Volatile so a diagnostics call on another thread sees the latest report reference. It starts
     * with appliedOnce false, so diagnosticsSnapshot rescans until applyDefaultBypass has run.
     */
    private static volatile BypassReport lastReport = BypassReport.empty();

    private VpnBypassApps() {
    }

    /**
     * Changes only the builder passed in; the exclusions reach the interface that this builder
     * later establishes.
     */
    public static void applyDefaultBypass(Context context, VpnService.Builder builder) {
        PackageManager packageManager = context.getPackageManager();
        List<String> installed = new ArrayList<>();
        List<String> applied = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<FailedPackage> failed = new ArrayList<>();
        for (String packageName : DEFAULT_BYPASS_PACKAGES) {
            // Browser-like names are never queried or excluded; they are recorded as failed with
            // reason browser_bypass_not_approved.
            if (isBrowserPackage(packageName)) {
                failed.add(new FailedPackage(packageName, "browser_bypass_not_approved"));
                Log.w(TAG, "Skipping browser-like bypass package: " + packageName);
                continue;
            }
            try {
                // The call is used only as an existence test. NameNotFoundException sorts the
                // package as missing; any other exception records it as failed with the
                // exception's simple class name.
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                missing.add(packageName);
                continue;
            } catch (Exception e) {
                failed.add(new FailedPackage(packageName, e.getClass().getSimpleName()));
                Log.w(TAG, "Failed to inspect bypass app package: " + packageName, e);
                continue;
            }
            try {
                // A failure here leaves the package in installed but not applied, so installed
                // count can exceed applied count.
                builder.addDisallowedApplication(packageName);
                applied.add(packageName);
            } catch (Exception e) {
                failed.add(new FailedPackage(packageName, e.getClass().getSimpleName()));
                Log.w(TAG, "Failed to bypass app package: " + packageName, e);
            }
        }
        // The stored report is replaced on every call, even if nothing was applied. The
        // five-argument constructor marks it appliedOnce.
        lastReport = new BypassReport(DEFAULT_BYPASS_PACKAGES.length, installed, applied, missing, failed);
        Log.i(TAG, "Default VPN bypass candidates=" + DEFAULT_BYPASS_PACKAGES.length
                + ", installed matched count=" + installed.size()
                + ", applied count=" + applied.size()
                + ", skipped missing count=" + missing.size()
                + ", failed count=" + failed.size());
        // The full package lists are logged only at debug level; the info line above carries just
        // the counts.
        Log.d(TAG, "Default VPN bypass installed matched packages=" + installed);
        Log.d(TAG, "Default VPN bypass applied packages=" + applied);
        Log.d(TAG, "Default VPN bypass skipped missing packages=" + missing);
        if (!failed.isEmpty()) {
            Log.d(TAG, "Default VPN bypass failed packages=" + failed);
        }
    }

    public static JSONObject diagnosticsSnapshot(Context context) {
        // The volatile field is read once into a local, so the check and toJson use the same
        // report.
        BypassReport report = lastReport;
        if (report == null || !report.appliedOnce) {
            report = inspectInstalledPackages(context);
        }
        return report.toJson();
    }

    /**
     * Runs the same classification as applyDefaultBypass without the builder step, so applied is
     * always empty and appliedOnce is false. A null context or package manager gives a single
     * failed entry, package_manager:unavailable, with empty installed and missing lists.
     */
    private static BypassReport inspectInstalledPackages(Context context) {
        List<String> installed = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<FailedPackage> failed = new ArrayList<>();
        PackageManager packageManager = context != null ? context.getPackageManager() : null;
        if (packageManager == null) {
            return new BypassReport(
                    DEFAULT_BYPASS_PACKAGES.length,
                    installed,
                    Collections.emptyList(),
                    missing,
                    Collections.singletonList(new FailedPackage("package_manager", "unavailable")),
                    false
            );
        }
        for (String packageName : DEFAULT_BYPASS_PACKAGES) {
            if (isBrowserPackage(packageName)) {
                failed.add(new FailedPackage(packageName, "browser_bypass_not_approved"));
                continue;
            }
            try {
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                missing.add(packageName);
            } catch (Exception e) {
                failed.add(new FailedPackage(packageName, e.getClass().getSimpleName()));
            }
        }
        return new BypassReport(DEFAULT_BYPASS_PACKAGES.length, installed, Collections.emptyList(), missing, failed, false);
    }

    /**
     * Matching ignores case. It catches the exact name or any ".browser" or "browser." substring:
     * "com.example.browserlite" matches, but "com.examplebrowser" does not.
     */
    private static boolean isBrowserPackage(String packageName) {
        String value = packageName != null ? packageName.toLowerCase(Locale.ROOT) : "";
        return "com.yandex.browser".equals(value)
                || value.contains(".browser")
                || value.contains("browser.");
    }

    /**
     * A null list gives an empty array.
     */
    private static JSONArray stringArray(List<String> values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * Each entry becomes an object with package and reason. If a put throws, the partly filled
     * object is still appended.
     */
    private static JSONArray failedArray(List<FailedPackage> values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (FailedPackage value : values) {
            JSONObject item = new JSONObject();
            try {
                item.put("package", value.packageName);
                item.put("reason", value.reason);
            } catch (Exception ignored) {
            }
            array.put(item);
        }
        return array;
    }

    /**
     * Null fields are replaced with "" and "unknown"; toString gives package:reason, which the
     * debug log prints.
     */
    private static final class FailedPackage {
        final String packageName;
        final String reason;

        FailedPackage(String packageName, String reason) {
            this.packageName = packageName != null ? packageName : "";
            this.reason = reason != null ? reason : "unknown";
        }

        @Override
        public String toString() {
            return packageName + ":" + reason;
        }
    }

    /**
     * Each list is copied and wrapped as unmodifiable, with null becoming an empty list, so later
     * changes to the caller's lists do not alter a published report.
     */
    private static final class BypassReport {
        final int candidateCount;
        final List<String> installedMatchedPackages;
        final List<String> appliedPackages;
        final List<String> skippedMissingPackages;
        final List<FailedPackage> failedPackages;
        final boolean appliedOnce;

        /**
         * Marks the report appliedOnce; only applyDefaultBypass uses this form.
         */
        BypassReport(
                int candidateCount,
                List<String> installedMatchedPackages,
                List<String> appliedPackages,
                List<String> skippedMissingPackages,
                List<FailedPackage> failedPackages
        ) {
            this(candidateCount, installedMatchedPackages, appliedPackages, skippedMissingPackages, failedPackages, true);
        }

        BypassReport(
                int candidateCount,
                List<String> installedMatchedPackages,
                List<String> appliedPackages,
                List<String> skippedMissingPackages,
                List<FailedPackage> failedPackages,
                boolean appliedOnce
        ) {
            this.candidateCount = candidateCount;
            this.installedMatchedPackages = installedMatchedPackages != null
                    ? Collections.unmodifiableList(new ArrayList<>(installedMatchedPackages))
                    : Collections.emptyList();
            this.appliedPackages = appliedPackages != null
                    ? Collections.unmodifiableList(new ArrayList<>(appliedPackages))
                    : Collections.emptyList();
            this.skippedMissingPackages = skippedMissingPackages != null
                    ? Collections.unmodifiableList(new ArrayList<>(skippedMissingPackages))
                    : Collections.emptyList();
            this.failedPackages = failedPackages != null
                    ? Collections.unmodifiableList(new ArrayList<>(failedPackages))
                    : Collections.emptyList();
            this.appliedOnce = appliedOnce;
        }

        /**
         * The initial report keeps the real candidate count, but all lists are empty and
         * appliedOnce is false.
         */
        static BypassReport empty() {
            return new BypassReport(
                    DEFAULT_BYPASS_PACKAGES.length,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    false
            );
        }

        /**
         * Writes the counts first and then the lists. If a put throws, the object is returned with
         * whatever keys were set before the failure.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("candidate_count", candidateCount);
                json.put("installed_matched_count", installedMatchedPackages.size());
                json.put("applied_count", appliedPackages.size());
                json.put("missing_count", skippedMissingPackages.size());
                json.put("failed_count", failedPackages.size());
                json.put("applied_once", appliedOnce);
                json.put("installed_matched_packages", stringArray(installedMatchedPackages));
                json.put("applied_packages", stringArray(appliedPackages));
                json.put("missing_packages", stringArray(skippedMissingPackages));
                json.put("failed_packages", failedArray(failedPackages));
            } catch (Exception ignored) {
            }
            return json;
        }
    }
}
