package app.resources;

public final class FlowLayouts {
    public static final int flowLayout = R.layout.flow_web_view;
    public static final int flowButton = R.id.flow_web_view;
    public static final int REQUEST_CODE = R.id.flow_container;
    public static final int HEADER_VIEW = R.id.flow_header;
    public static final int TITLE_VIEW = R.id.flow_title;
    public static final int ACTION_BUTTON = R.id.flow_action_button;
    public static final int BACKGROUND_VIEW = R.id.flow_background;
}
