// Stand-in for the IM SDK's history view type (normal history or a search result view).
package io.openim.android.sdk.enums;

public enum ViewType {
    History,
    Search
}
