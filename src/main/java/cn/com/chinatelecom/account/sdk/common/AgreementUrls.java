/*
 * Supplies the agreement links and the provider labels shown with them. Every value is fixed
 * except the account agreement link, which takes the current app key from ApiConfig at each call.
 */
package cn.com.chinatelecom.account.sdk.common;

import cn.com.chinatelecom.account.api.ApiConfig;

public class AgreementUrls {

    //自己的服务协议
    public static String getAccountAgreementUrl() {
        // The key is appended to the query without encoding.
        return "https://e.189.cn/sdk/agreement/detail.do?hidetop=true&appKey=" + ApiConfig.getAppKey();
    }

    public static String getContractUrl() {
        return "https://wap.cmpassport.com/resources/html/contract.html";
    }

    public static String getProtocolUrl() {
        return "https://ms.zzx9.cn/html/oauth/protocol.html";
    }

    public static String getLabelOne() {
        return "天翼账号提供认证服务";
    }

    public static String getLabelTwo() {
        return "移动认证服务由中国移动提供";
    }

    public static String getLabelThree() {
        return "手机认证服务由中国联通提供";
    }
}
