/*
 * Stores an install ID under a fixed key in the app's package-named preferences, with a static
 * cache shared by all instances. read tries the cache and local preferences first. Failing that,
 * it looks for the same key in the preferences of other installed apps signed with a matching
 * certificate, and copies the first non-empty value into local storage. A separate boolean status
 * flag sits beside the ID. The debug config switches both keys to their own names.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class SharedPreferencesInstallIdManager implements InstallIdManger{

    protected Context context;
    //Install IDは永続的にメモリに保持。
    protected static String _cachedId = null;

    public SharedPreferencesInstallIdManager(Context context) {
        this.context = context;
    }
    
    public void delete(){
        // Stores an empty string instead of removing the key. readLocal treats empty as absent, so
        // a later read falls back to the other-app search.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(getInstallIdKey(), "").commit();
        _cachedId = null;
    }
    
    /**
     * おもてなしはプロジェクト毎に別れている場合もあるので、
     * 同じ署名の別プロジェクトからも同一のInstallIDを読み込めるよう、以下のキーで格納する。
     */
    protected String getInstallIdKey() {
        if (ConfigManager.getDefaultConfig(context).isDebugMode()) {
            return "OMOTENASHI_INSTALL_ID_DEV";
        } else {
            return "OMOTENASHI_INSTALL_ID";
        }
    }
    
    /**
     * おもてなしソーシャルアプリの別プロジェクトで書き込み済みかをチェックするための値を格納する。
     */
    private String getStatusFlagKey() {
        if (ConfigManager.getDefaultConfig(context).isDebugMode()) {
            return "OMOTENASHI_STATUS_FLG_DEV";
        } else {
            return "OMOTENASHI_STATUS_FLG";
        }
    }
    
    @Override
    public boolean getStatus() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        
        return sharedPref.getBoolean(getStatusFlagKey(), false);
    }
    
    @Override
    public String read() {
        //まずローカルのPrefereceから取得
        String installId = readLocal();
        
        // readLocal gives null when neither the cache nor preferences hold a non-empty value.
        if (installId == null || installId.equals("")) {
            
            //ローカルのPrefereceから読み込めなかった場合、インストールされている
            //他のプロジェクトからインストールされた情報を取得してみる
            PackageManager packageManagerInstance = context.getPackageManager();
            List<ApplicationInfo> installedApps = packageManagerInstance.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo app : installedApps) {
                // 同じ署名のアプリからのみ引き継ぐ
                if (packageManagerInstance.checkSignatures(context.getPackageName(), app.packageName) != PackageManager.SIGNATURE_MATCH) {
                    continue;
                }
                SharedPreferences friend_shared_preference;
                try {

                    // CONTEXT_IGNORE_SECURITY lets a context be made for the other package, so its
                    // preferences file, named after that package, can be opened.
                    Context ctx = context.createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    friend_shared_preference = ctx.getSharedPreferences(app.packageName, Context.MODE_PRIVATE);
                    installId = friend_shared_preference.getString(getInstallIdKey(), "");
                    
                    if(!installId.equals("")){
                        // write clears the cache, so the cache is set after it. The found ID ends
                        // up both stored locally and cached, and later reads skip the search.
                        write(installId);
                        _cachedId = installId;
                        return installId;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be resolved is logged, and the loop moves on to the
                    // next app.
                    OmoteLog.e("SharedPref", e.getLocalizedMessage());
                }
            }
            //installIdが取得できなかった
            return null;
        } else {
            
            return installId;
        }
    }
    
   
    
    protected String readLocal() {
        
        // A cached value is returned without touching preferences, so later changes to the stored
        // value are not seen until the cache is cleared.
        if (_cachedId != null) {
            return _cachedId;
        } else{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String installId = sharedPref.getString(getInstallIdKey(), "");
            
            if (!installId.equals("")) {
                _cachedId = installId;
                return _cachedId;
            }
            
        }
        return null;
    }

    @Override
    public void write(String installId) {

        // Clearing the cache, rather than setting it, makes the next readLocal reload the value
        // committed here.
        _cachedId = null;

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getInstallIdKey(), installId);
        editor.commit();
    }
    
    @Override
    public void writeStatus(){
        // Sets the flag that getStatus reports; its default there is false.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getStatusFlagKey(), true);
        editor.commit();
    }
}
