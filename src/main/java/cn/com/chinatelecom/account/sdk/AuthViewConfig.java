package cn.com.chinatelecom.account.sdk;

/**
 * The auth page's view settings; AuthUiManager only keeps it.
 */
public class AuthViewConfig {
}
