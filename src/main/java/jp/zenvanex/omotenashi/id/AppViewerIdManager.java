/*
 * Keeps one process-wide ID in the app's own SharedPreferences file, named after the package, and
 * mirrors it in a static cache. getInstance builds the single manager. getAppViewerId fills the
 * cache from preferences on first use, setAppViewerId writes through to both, and deleteAppViewrId
 * clears both. Each access picks its key from the debug flag of the default config, so debug and
 * release builds keep separate IDs.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
    フェロバックエンド上のインスタンスを特定するための一意のID(AppViewrId)をPreferencesから読み書きするためのクラス.
    Singletonパターン.
 */
public class AppViewerIdManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppViewerIdManager _singleton = null;
    /**
     * Comes from that first getInstance call; later calls cannot replace it.
     */
    private Context _context;
    // 空文字列はまだキャッシュしていないことを指す。
    private static String _cachedId = "";
    
    /**
        コンストラクタ
        @param context アプリケーションのコンテキスト
     */
    private AppViewerIdManager(Context context){
        _context = context;
    }
    
    /**
        AppViewerIdを保存するKey値を返す
        @return Preferencesに保存するKey値
     */
    private String _getKey() {
        // The debug flag is read on every call rather than stored, so the key always follows the
        // current config.
        if (ConfigManager.getDefaultConfig(_context).isDebugMode()) {
            return "OMOTENASHI_APP_VIEWER_ID_DEV";
        } else {
            return "OMOTENASHI_APP_VIEWER_ID";
        }
    }
    
    private String _readPreference(){
        //PREFERENCESからAppViewerIdを読み込み
        SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        String id = pref.getString(_getKey(), "");
        return id;
    }
    
    private void _writePreference(String id){
        // Null and empty values are refused here, but setAppViewerId still puts them in the cache.
        // The cache treats both as "not loaded", so the next getAppViewerId reads preferences
        // again and returns the last stored ID.
        if(id != null && !id.equals("")){
            OmoteLog.v("omote_sdk", "Preference に appViewerId : " + id + " を書き込む。");
            //PreferencesにAppViewerIdを保存
            SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor pref_editor = pref.edit();
            pref_editor.putString(_getKey(), id);
            // commit writes synchronously, so the value is stored by the time setAppViewerId
            // returns.
            pref_editor.commit();
        } else {
            OmoteLog.e("omote_sdk","AppViewerId が null または 空 なのでpreferenceに書き込みません！");
        }
    }

    /**
     * Singleton インスタンスの取得.
     * 
     * @param context メインアクティビティのコンテキスト
     * @return AppViewerIdManagerクラスのSingletonインスタンス
     */
    public static AppViewerIdManager getInstance(Context context){
        synchronized(AppViewerIdManager.class){
            if(_singleton == null){
                _singleton = new AppViewerIdManager(context);
            }
        }
        return _singleton;
    }
    /**
        AppViewerIdを削除.
     */
    public void deleteAppViewrId(){
        OmoteLog.w("omote_sdk", "AppViewerId をおもてなし内の Preferences から削除します。");
        // The cache is reset so the next getAppViewerId goes to preferences, which give the empty
        // default once the key is removed.
        _cachedId = "";
        SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor pref_editor = pref.edit();
        pref_editor.remove(_getKey());
        pref_editor.commit();
    }
    /**
        AppViewerIdを取得.
        @return AppViewerId
     */
    public String getAppViewerId(){
        String internalId;
        // An empty or null cache is the "not loaded" mark. When no ID is stored, each call
        // therefore reads preferences again and returns an empty string.
        if (_cachedId == null || _cachedId.equals("")) {
            internalId = _readPreference();
            _cachedId = internalId;
        } else {
            internalId = _cachedId;
        }
        return internalId;
    }
    /**
        AppViewerIdを保存.
        @param appViewerId 保存するAppViewerId
     */
    public void setAppViewerId(String appViewerId){
        // Only setters lock on the instance; reads and deletes do not take this lock.
        synchronized(this){
            //preferenceにAppViewerIdを書き込む。
            _writePreference(appViewerId);
            _cachedId = appViewerId;
        }
    }
    

}
