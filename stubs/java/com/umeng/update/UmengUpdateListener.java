// Stand-in for the Umeng update callback: status 0 = update, 1 = no update, 2 = not on Wi-Fi, 3 = time-out.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
