/*
 * Stand-in for the Qiyu library's options (see Unicorn.java); the SDK sets none of them.
 */
package com.qiyukf.unicorn.api;

public class YSFOptions {
}
