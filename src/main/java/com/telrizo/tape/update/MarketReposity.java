/*
 * Checks whether a newer build of the running app is offered online and reports it through
 * CheckForUpdateCallback. checkoutDownloadState runs a two-stage RxJava chain on the io scheduler.
 * The first stage downloads a manager list and picks the info-list URL for the device model and
 * language. The second downloads that list, finds this app's package and filters the entry by
 * version code and optional show conditions, which handleShowCondition and conditionMatch test
 * against the firmware version. At most one ApkInfo reaches onUpdate on the main thread, and
 * failures in the second stage reach onError.
 */
package com.telrizo.tape.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telrizo.tape.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MarketReposity {
    private static final String TAG = "MarketReposity";
    private static final boolean DEBUG = true;
    private final Gson gson;

    public MarketReposity() {
        this.gson = new Gson();
    }

    /**
     * Any language other than CN (compared without case) selects the English URLs. The method
     * returns at once, and the callback fires later.
     */
    public void checkoutDownloadState(Context context, String language, boolean isLandscape, CheckForUpdateCallback checkForUpdateCallback) {

        // The chain starts from the device model; because of subscribeOn, both network stages run
        // on the io scheduler.
        Observable.just(Build.MODEL).map(new Function<String, String>() {
                    @Override
                    public String apply(String model) throws Exception {
                        // apkinfo_url stays empty until an entry for this model is found;
                        // default_url starts as the fixed list for the language and may be
                        // replaced by the generic device entry.
                        String apkinfo_url = "";
                        String default_url;
                        if (language.equalsIgnoreCase("CN")) {
                            default_url = "https://updates.example/new_apkinfos_cn.txt";
                        } else {
                            default_url = "https://updates.example/new_apkinfos_en.txt";
                        }

                        String folder_url = "https://updates.example/new_apkinfos_0_manager.txt";

                        OkHttpClient client = new OkHttpClient.Builder().build();
                        Request folder_url_request = new Request.Builder().get().url(folder_url).build();

                        // Any failure here (network, HTTP status or JSON) is only printed, so the
                        // check continues with whichever URLs were set so far.
                        try (Response response = client.newCall(folder_url_request).execute()) {
                            if (response.isSuccessful() && response.body() != null) {
                                String urlManagerJson = response.body().string();
                                List<UrlManager> urlManagerList = gson.fromJson(urlManagerJson, new TypeToken<List<UrlManager>>() {
                                }.getType());
                                for (UrlManager url : urlManagerList) {
                                    // The generic entry can set default_url only if it comes
                                    // before the model's entry, because the loop breaks at the
                                    // model match.
                                    if (url.getDevice().equalsIgnoreCase("FiiO DEVICE")) {
                                        if (language.equalsIgnoreCase("CN")) {
                                            default_url = url.getUrlCn();
                                        } else {
                                            default_url = url.getUrlEn();
                                        }
                                    }
                                    if (url.getDevice().equalsIgnoreCase(model)) {
                                        if (language.equalsIgnoreCase("CN")) {
                                            apkinfo_url = url.getUrlCn();
                                        } else {
                                            apkinfo_url = url.getUrlEn();
                                        }
                                        // Landscape URLs replace the portrait one only when
                                        // isLandscape is true. Example: language CN and landscape,
                                        // with no CN landscape URL but an EN one present, gives
                                        // the EN landscape URL.
                                        if (url.getUrlCnLandscape() != null && isLandscape && language.equalsIgnoreCase("CN")) {
                                            apkinfo_url = url.getUrlCnLandscape();
                                        } else if (url.getUrlEnLandscape() != null && isLandscape) {
                                            apkinfo_url = url.getUrlEnLandscape();
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If no model entry was found, or the manager request failed, default_url
                        // is used.
                        if (apkinfo_url.isEmpty()) {
                            return default_url;
                        }
                        return apkinfo_url;
                    }
                }).flatMap(new Function<String, Observable<ApkInfo>>() {
                    @Override
                    public Observable<ApkInfo> apply(String url) throws Exception {
                        // In this stage at most one ApkInfo is emitted; an empty Observable means
                        // there is no update to report.
                        Log.d(TAG, "url = " + url);
                        // 构造 OkHttpClient
                        OkHttpClient client = new OkHttpClient.Builder().build();

                        // 构造请求
                        Request request = new Request.Builder().get().url(url).build();

                        // 使用try-with-resources确保Response被正确关闭
                        try (Response response = client.newCall(request).execute()) {
                            if (response.isSuccessful() && response.body() != null) {
                                String apkInfoJson = response.body().string();

                                List<ApkListInfo> apkListInfoList = new ArrayList<>();
                                // A null parse result throws here and, like any parse error, is
                                // rethrown as an Exception that reaches onError.
                                apkListInfoList.addAll(gson.fromJson(apkInfoJson, new TypeToken<ArrayList<ApkListInfo>>() {
                                }.getType()));

                                // 列表为空时返回空Observable
                                if (apkListInfoList.isEmpty()) {
                                    return Observable.empty();
                                }

                                // 直接从第一个列表中查找匹配项
                                for (ApkInfo apkInfo : apkListInfoList.get(0).getApkList()) {
                                    if (apkInfo.getPackageName() == null) {
                                        continue;
                                    }

                                    if (context.getPackageName().equals(apkInfo.getPackageName())) {
                                        // 检查应用是否需要更新，如果当前版本号大于等于服务器上的版本号，不需要更新
                                        if (getVersionCode(context) >= apkInfo.getVersionCode()) {
                                            return Observable.empty();
                                        }

                                        // 检查应用是否需要显示
                                        if (apkInfo.getShowCondition() != null && apkInfo.getShowCondition().isEmpty()) {
                                            return Observable.empty();
                                        }

                                        if (apkInfo.getShowCondition() != null && !apkInfo.getShowCondition().isEmpty()) {
                                            try {
                                                // Malformed condition JSON or a non-numeric version
                                                // part throws inside handleShowCondition and is
                                                // treated as not showing.
                                                boolean isShow = handleShowCondition(apkInfo);
                                                // 检查是否应该显示更新
                                                if (!isShow) {
                                                    return Observable.empty();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return Observable.empty();
                                            }
                                        }
                                        // 返回找到的需要更新的APK信息
                                        return Observable.just(apkInfo);
                                    }
                                }
                            } else {
                                Log.e(TAG, "response is null or is not successful");
                            }
                        } catch (IOException e) {
                            // IOException is caught first so that network failures and parse
                            // failures get different messages; both end the stream in onError.
                            throw new Exception("更新信息请求失败：" + e.getMessage());
                        } catch (Exception e) {
                            throw new Exception("解析更新信息失败：" + e.getMessage());
                        }

                        // Reached when the response failed or no entry matched this package;
                        // nothing is emitted and onUpdate is not called.
                        return Observable.empty();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ApkInfo>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(ApkInfo apkInfo) {
                        if (apkInfo != null) {
                            if (checkForUpdateCallback != null) {
                                checkForUpdateCallback.onUpdate(apkInfo);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        e.printStackTrace();
                        // Also receives errors thrown by the stages; the interface's default
                        // onError ignores them.
                        if (checkForUpdateCallback != null) {
                            checkForUpdateCallback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Uses the int versionCode field of PackageInfo and returns 0 if the package lookup fails.
     */
    private int getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Parses the condition as a JSON list and decides using only the first entry whose device
     * equals Build.MODEL exactly, case included; if there is no such entry, the result is false.
     * Two-character operators are tried first, so ">= 1.2.3" is read as operator ">=" and version
     * "1.2.3", not ">" and "= 1.2.3".
     */
    private boolean handleShowCondition(ApkInfo apkInfo) {

        List<ShowCondition> showConditions = gson.fromJson(apkInfo.getShowCondition(), new TypeToken<List<ShowCondition>>() {
        }.getType());

        for (ShowCondition showCondition : showConditions) {
            if (showCondition.getDevice().equals(Build.MODEL)) {
                String condition = showCondition.getMathVersion().trim();
                String op = "";
                String[] operators = {">=", "<=", ">", "<", "="};
                // 查找条件判断符
                for (String o : operators) {
                    if (condition.startsWith(o)) {
                        op = o;
                        break;
                    }
                }
                // A condition with no recognised leading operator hides the update.
                if (op.isEmpty()) {
                    return false;
                }

                // 截取判断符之后的版本号
                String versionStr = condition.substring(op.length()).trim();

                return conditionMatch(versionStr, op);
            }
        }

        return false;

    }

    /**
     * Compares the condition's version with the current firmware version, part by part from the
     * left. For ">" and ">=" the result is true when the firmware is higher: with version 1.2.3,
     * firmware 1.3.0 gives true at the second part and 1.1.9 gives false. "<" and "<=" mirror
     * this, and "=" gives false on the first differing part.
     */
    public boolean conditionMatch(String version, String op) {
        String current = getCurrentFirmwareVersion();
        if (DEBUG) {
            Log.d("Utils", "op = " + op + ", current = " + current + ", version = " + version);
        }
        // Equal strings settle the inclusive operators at once, without parsing.
        if ((op.equals(">=") || op.equals("<=") || op.equals("=")) && current.equals(version)) {
            return true;
        }

        String[] newVersionStr = version.split("\\.");
        String[] currentVersionStr = current.split("\\.");

        // Unless both versions split into exactly three dot-separated parts, nothing is compared
        // and the method returns true; three equal parts give true except for ">" and "<".
        if (newVersionStr != null && newVersionStr.length == 3 && currentVersionStr != null && currentVersionStr.length == 3) {
            for (int i = 0; i < newVersionStr.length; i++) {
                int x = Integer.valueOf(newVersionStr[i]);
                int y = Integer.valueOf(currentVersionStr[i]);
                switch (op) {
                    case ">":
                    case ">=":
                        if (x > y) {
                            return false;
                        }
                        // 高位已决定大小，不再比较低位
                        if (x < y) {
                            return true;
                        }
                        break;
                    case "<":
                    case "<=":
                        if (x < y) {
                            return false;
                        }
                        if (x > y) {
                            return true;
                        }
                        break;
                    case "=":
                        if (x != y) {
                            return false;
                        }
                        break;
                }
            }

            // All three parts are equal: only the strict operators fail.
            return !op.equals(">") && !op.equals("<");
        }

        return true;
    }

    /**
     * 获取固件版本
     */
    public String getCurrentFirmwareVersion() {
        try {
            // Any exception from the property read is printed, and the method then returns an
            // empty string.
            return CommonUtils.getSystemProperties("ro.product.version");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * onError has an empty default, so implementers only need to provide onUpdate.
     */
    public interface CheckForUpdateCallback {

        void onUpdate(ApkInfo apkInfo);

        default void onError(Throwable throwable) {
        }
    }
}
