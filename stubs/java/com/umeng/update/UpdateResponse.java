// Stand-in for the Umeng update reply; the stand-in never offers an update, so none is made.
package com.umeng.update;

public class UpdateResponse {
}
