/*
 * Identifies event kinds; POST_SUCCESS is the only one defined.
 */
package cn.sharesdk.onekeyshare.theme.classic;

public enum EventBusID {
	POST_SUCCESS
}
