package com.norretro.advanceWidget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  public static final class anim {
    public static final int push_up_in=0x7f040008;
    public static final int push_up_out=0x7f040009;
  }
  public static final class color {
    public static final int n_light_blue=0x7f070001;
    public static final int transparent=0x7f070000;
  }
  public static final class dimen {
    public static final int activity_horizontal_margin=0x7f080000;
    public static final int activity_vertical_margin=0x7f080001;
    public static final int delete_action_len=0x7f080002;
  }
  public static final class drawable {
    public static final int action_del_nor=0x7f020059;
    public static final int action_del_pre=0x7f02005a;
    public static final int actionsheet_bottom_normal=0x7f02005b;
    public static final int actionsheet_bottom_pressed=0x7f02005c;
    public static final int actionsheet_bottom_selector=0x7f02005d;
    public static final int actionsheet_middle_normal=0x7f02005e;
    public static final int actionsheet_middle_pressed=0x7f02005f;
    public static final int actionsheet_middle_selector=0x7f020060;
    public static final int actionsheet_single_normal=0x7f020061;
    public static final int actionsheet_single_pressed=0x7f020062;
    public static final int actionsheet_single_selector=0x7f020063;
    public static final int actionsheet_top_normal=0x7f020064;
    public static final int actionsheet_top_pressed=0x7f020065;
    public static final int actionsheet_top_selector=0x7f020066;
    public static final int btndel_selector=0x7f02007f;
    public static final int ic_pulltorefresh_arrow=0x7f02009f;
    public static final int pop_up_del=0x7f0200c9;
    public static final int skin_background=0x7f0200d8;
  }
  public static final class id {
    public static final int head_arrowImageView=0x7f0d0171;
    public static final int head_contentLayout=0x7f0d0170;
    public static final int head_lastUpdatedTextView=0x7f0d0174;
    public static final int head_progressBar=0x7f0d0172;
    public static final int head_tipsTextView=0x7f0d0173;
  }
  public static final class layout {
    public static final int activity_main=0x7f030019;
    public static final int pulllist_head=0x7f03004b;
  }
  public static final class string {
    public static final int action_settings=0x7f090001;
    public static final int app_name=0x7f090000;
    public static final int cancel=0x7f090005;
    public static final int delete=0x7f090004;
    public static final int hello_world=0x7f090002;
    public static final int last_updated=0x7f09000f;
    public static final int loading=0x7f09000e;
    public static final int pull_to_load_loading_label=0x7f09000c;
    public static final int pull_to_load_pull_label=0x7f09000a;
    public static final int pull_to_load_release_label=0x7f09000b;
    public static final int pull_to_load_tap_label=0x7f09000d;
    public static final int pull_to_refresh_pull_label=0x7f090006;
    public static final int pull_to_refresh_refreshing_label=0x7f090008;
    public static final int pull_to_refresh_release_label=0x7f090007;
    public static final int pull_to_refresh_tap_label=0x7f090009;
    public static final int title=0x7f090003;
  }
  public static final class style {
    public static final int ActionSheet=0x7f0a0003;
    public static final int ActionSheetAnimation=0x7f0a0002;
    public static final int AppBaseTheme=0x7f0a0000;
    public static final int AppTheme=0x7f0a0001;
  }
}
