/*
 * Reads the stored install ID through an InstallIdManger, by default the SharedPreferences-backed
 * one; getInstallId builds a throwaway instance to return it in one call.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/** 
 * ID取得専用
 */
public class InstallIdApi {
  
    protected Context context;
    /**
     * Can be swapped for another InstallIdManger through the two-argument constructor.
     */
    protected InstallIdManger iim;
  
    /**
     * コンストラクター
     * @param context
     */
    public InstallIdApi(Context context) {
        this(context, new SharedPreferencesInstallIdManager(context));
    }

    /**
     * コンストラクター
     * @param context
     * @param iim
     */
    public InstallIdApi(Context context, InstallIdManger iim) {
        this.context = context;
        this.iim = iim;
    }
    
    /**
     * その場でID取得用のメソッド
     * @param context
     * @return インストールID
     */
    public static String getInstallId(Context context) {
        
        InstallIdApi api =    new InstallIdApi(context); 
        // Returns whatever read() gives, with no network call.
        return api.iim.read();
    }
}
