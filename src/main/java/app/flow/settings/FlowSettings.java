package app.flow.settings;

import androidx.annotation.Nullable;

import app.flow.query.QueryKeys;

public interface FlowSettings {
    String resolveUrl(@Nullable String flowUrl);

    String getPageUrl(int pageType);

    QueryKeys getQueryKeys();
}
