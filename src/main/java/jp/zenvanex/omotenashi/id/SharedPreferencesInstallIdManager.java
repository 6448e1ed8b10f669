package jp.zenvanex.omotenashi.id;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

@SuppressLint("WorldWriteableFiles")
public class SharedPreferencesInstallIdManager implements InstallIdManger{

    protected Context context;
    //Install IDは永続的にメモリに保持。
    protected static String _cachedId = null;

    public SharedPreferencesInstallIdManager(Context context) {
        this.context = context;
    }
    
    @SuppressLint("WorldReadableFiles")
    public void delete(){
        context.getSharedPreferences(context.getPackageName(), context.MODE_WORLD_READABLE).edit().putString(getInstallIdKey(), "").commit();
        _cachedId = null;
    }
    
    /**
     * おもてなしはプロジェクト毎に別れている場合もあるので、
     * 正常に同一のInstallIDを読み込むためShared領域に以下の値を格納する。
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
    
    @SuppressLint("WorldReadableFiles")
    @Override
    public boolean getStatus() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), context.MODE_WORLD_READABLE);
        
        return sharedPref.getBoolean(getStatusFlagKey(), false);
    }
    
    @SuppressLint("WorldReadableFiles")
    @Override
    public String read() {
        //まずローカルのPrefereceから取得
        String installId = readLocal();
        
        if (installId == null || installId.equals("")) {
            
            //ローカルのPrefereceから読み込めなかった場合、インストールされている
            //他のプロジェクトからインストールされた情報を取得してみる
            PackageManager packageManagerInstance = context.getPackageManager();
            List<ApplicationInfo> installedApps = packageManagerInstance.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo app : installedApps) {
                SharedPreferences friend_shared_preference;
                try {

                    Context ctx = context.createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    friend_shared_preference = ctx.getSharedPreferences(app.packageName, context.MODE_WORLD_READABLE);
                    installId = friend_shared_preference.getString(getInstallIdKey(), "");
                    
                    if(!installId.equals("")){
                        write(installId);
                        _cachedId = installId;
                        return installId;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    OmoteLog.e("SharedPref", e.getLocalizedMessage());
                }
            }
            //installIdが取得できなかった
            return null;
        } else {
            
            return installId;
        }
    }
    
   
    
    @SuppressLint("WorldReadableFiles")
    protected String readLocal() {
        
        if (_cachedId != null) {
            return _cachedId;
        } else{
            //SharedPrefereceは別プロジェクトからも参照できるように、WORLD_READABLEにしておく。
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), context.MODE_WORLD_READABLE);
            String installId = sharedPref.getString(getInstallIdKey(), "");
            
            if (!installId.equals("")) {
                _cachedId = installId;
                return _cachedId;
            }
            
        }
        return null;
    }

    @SuppressLint("WorldReadableFiles")
    @Override
    public void write(String installId) {

        _cachedId = null;

        //SharedPrefereceは別プロジェクトからも参照できるように、WORLD_READABLEにしておく。
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getInstallIdKey(), installId);
        editor.commit();
    }
    
    @SuppressLint("WorldReadableFiles")
    @Override
    public void writeStatus(){
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getStatusFlagKey(), true);
        editor.commit();
    }
}
