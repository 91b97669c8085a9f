// Stand-in for the handmark pull-to-refresh loading indicator texts.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setPullLabel(CharSequence label);

    void setLastUpdatedLabel(CharSequence label);
}
