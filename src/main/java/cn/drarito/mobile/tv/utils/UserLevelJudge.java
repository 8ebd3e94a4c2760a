/*
 * Sets AppConfig.userLevel and the AppFlags progress value from the user id and the auth
 * parameters in ItvContext. Users who are neither anonymous nor level 2 get stateOne when the user
 * type is 5, and stateTwo otherwise.
 */
package cn.drarito.mobile.tv.utils;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import config.AppConfig;
import cn.drarito.mobile.tv.AppFlags;

public class UserLevelJudge {
    public static final String TAG = "itvapp";
    public static void judgeUser(String userId){
        Logger.d(TAG,"userJudge "+ userId);
        // The match is case-insensitive. Anonymous users get userLevel 2, the same code and
        // progress value as user level 2.
        if ("ANONYMOUS".equalsIgnoreCase(userId)){
            AppFlags.setProgressValue(AppFlags.lastValue);
            AppConfig.userLevel = 2;
        }else {
            // Missing parameters default to 0, which gives level 0 and, unless the type is 5,
            // stateTwo.
            int user_level = ItvContext.getParamInt("cn.drarito.api.config.auth.USER_LEVEL", 0);
            int user_type = ItvContext.getParamInt("cn.drarito.api.config.auth.USER_TYPE", 0);
            AppConfig.userLevel = user_level;
            // 等级2与匿名用户同样处理
            if (user_level != 2) {
                if (user_type == 5) {
                    AppFlags.setProgressValue(AppFlags.stateOne);
                } else {
                    AppFlags.setProgressValue(AppFlags.stateTwo);
                }
            } else {
                AppFlags.setProgressValue(AppFlags.lastValue);
            }
        }
    }
}
