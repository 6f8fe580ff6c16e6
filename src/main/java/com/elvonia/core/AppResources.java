/*
 * Holds fixed int identifiers in six nested holder classes, one each for strings, menus, layouts,
 * view ids, drawables and styles, with no methods and no instance state. Most fields have a
 * literal initializer, so they are compile-time constants that javac copies into every class that
 * reads them. The rest are blank finals, each given its value once in its holder's static block,
 * so readers load them at run time after that holder is initialized. Inside each holder the values
 * mostly climb by one, and the six holders cover numeric ranges that do not overlap. Nothing
 * changes after class initialization, so no call order is needed.
 */
package com.elvonia.core;

/**
 * Has no fields of its own, only the six holders, so every value is reached through a two-level
 * name such as AppResources.IdResources.webview. No constructor is declared, so Java supplies a
 * public no-argument one, but an instance would carry nothing. Reading a static field through an
 * instance reference compiles, yet the instance plays no part in the result. The final modifier
 * only prevents subclassing.
 */
public final class AppResources {

    /**
     * String identifiers run from 2131492864 at abc_action_bar_home_description up to 2131492944
     * at title_text, and none of the other five holders reaches into that span. Fields are
     * declared in ascending value order, so a new entry placed by its value keeps the list sorted.
     * The compiler does not check that values are unique, so a duplicate number would compile
     * without complaint.
     */
    public static final class StringResources {

        /**
         * This is a constant variable, a static final with a constant initializer, so a class that
         * reads it compiles the literal 2131492864 into its own bytecode instead of reading the
         * field. Changing the number here has no effect on callers compiled earlier until they are
         * rebuilt. Reading it never forces StringResources to be initialized.
         */
        public static final int abc_action_bar_home_description = 2131492864;

        /**
         * Each following literal is the previous one plus one: abc_action_bar_up_description is
         * 2131492865, abc_action_menu_overflow_description is 2131492866, and so on to
         * abc_toolbar_collapse_description at 2131492902. The steady step lets a reader predict a
         * neighbor's value, but no code here depends on it.
         */
        public static final int abc_action_bar_up_description = 2131492865;

        public static final int abc_action_menu_overflow_description = 2131492866;

        public static final int abc_action_mode_done = 2131492867;

        public static final int abc_activity_chooser_view_see_all = 2131492868;

        public static final int abc_activitychooserview_choose_application = 2131492869;

        public static final int abc_capital_off = 2131492870;

        public static final int abc_capital_on = 2131492871;

        /**
         * The abc_font_family entries hold twelve consecutive values, 2131492872 through
         * 2131492883. Their names run in alphabetical order, from body_1 through display_4 and
         * headline to title, so alphabetical order and numeric order coincide for this group.
         */
        public static final int abc_font_family_body_1_material = 2131492872;

        public static final int abc_font_family_body_2_material = 2131492873;

        public static final int abc_font_family_button_material = 2131492874;

        public static final int abc_font_family_caption_material = 2131492875;

        public static final int abc_font_family_display_1_material = 2131492876;

        public static final int abc_font_family_display_2_material = 2131492877;

        public static final int abc_font_family_display_3_material = 2131492878;

        public static final int abc_font_family_display_4_material = 2131492879;

        public static final int abc_font_family_headline_material = 2131492880;

        public static final int abc_font_family_menu_material = 2131492881;

        public static final int abc_font_family_subhead_material = 2131492882;

        public static final int abc_font_family_title_material = 2131492883;

        /**
         * The abc_menu_*_shortcut_label fields run from 2131492884 to 2131492892, and
         * abc_prepend_shortcut_label continues at 2131492893. A new name inserted alphabetically
         * among them cannot take the next number without colliding with a neighbor, so its value
         * has to be one that no other field in this holder already holds.
         */
        public static final int abc_menu_alt_shortcut_label = 2131492884;

        public static final int abc_menu_ctrl_shortcut_label = 2131492885;

        public static final int abc_menu_delete_shortcut_label = 2131492886;

        public static final int abc_menu_enter_shortcut_label = 2131492887;

        public static final int abc_menu_function_shortcut_label = 2131492888;

        public static final int abc_menu_meta_shortcut_label = 2131492889;

        public static final int abc_menu_shift_shortcut_label = 2131492890;

        public static final int abc_menu_space_shortcut_label = 2131492891;

        public static final int abc_menu_sym_shortcut_label = 2131492892;

        public static final int abc_prepend_shortcut_label = 2131492893;

        public static final int abc_search_hint = 2131492894;

        public static final int abc_searchview_description_clear = 2131492895;

        public static final int abc_searchview_description_query = 2131492896;

        public static final int abc_searchview_description_search = 2131492897;

        public static final int abc_searchview_description_submit = 2131492898;

        public static final int abc_searchview_description_voice = 2131492899;

        public static final int abc_shareactionprovider_share_with = 2131492900;

        public static final int abc_shareactionprovider_share_with_application = 2131492901;

        public static final int abc_toolbar_collapse_description = 2131492902;

        /**
         * Between abc_toolbar_collapse_description at 2131492902 and this field at 2131492905 the
         * sequence jumps by three, so no field in this holder holds 2131492903 or 2131492904. The
         * step of one resumes here and continues through common_signin_button_text_long at
         * 2131492922.
         */
        public static final int common_google_play_services_enable_button = 2131492905;

        public static final int common_google_play_services_enable_text = 2131492906;

        public static final int common_google_play_services_enable_title = 2131492907;

        public static final int common_google_play_services_install_button = 2131492908;

        public static final int common_google_play_services_install_text = 2131492909;

        public static final int common_google_play_services_install_title = 2131492910;

        public static final int common_google_play_services_notification_channel_name = 2131492911;

        public static final int common_google_play_services_notification_ticker = 2131492912;

        public static final int common_google_play_services_unknown_issue = 2131492913;

        public static final int common_google_play_services_unsupported_text = 2131492914;

        public static final int common_google_play_services_update_button = 2131492915;

        public static final int common_google_play_services_update_text = 2131492916;

        public static final int common_google_play_services_update_title = 2131492917;

        public static final int common_google_play_services_updating_text = 2131492918;

        public static final int common_google_play_services_wear_update_text = 2131492919;

        public static final int common_open_on_phone = 2131492920;

        public static final int common_signin_button_text = 2131492921;

        public static final int common_signin_button_text_long = 2131492922;

        /**
         * The step of one carries on past the common_ group: contacts_permission_rationale is
         * 2131492923, directly after common_signin_button_text_long at 2131492922, and the next
         * two fields take 2131492924 and 2131492925.
         */
        public static final int contacts_permission_rationale = 2131492923;

        public static final int desc_google_icon = 2131492924;

        public static final int facebook_app_id = 2131492925;

        /**
         * loading sits at 2131492929, while the previous field holds 2131492925, a jump of four,
         * so 2131492926 through 2131492928 belong to no field in this holder. The fields after it,
         * name_sign_in_activity and report_activity, return to single steps at 2131492930 and
         * 2131492931.
         */
        public static final int loading = 2131492929;

        public static final int name_sign_in_activity = 2131492930;

        public static final int report_activity = 2131492931;

        /**
         * A blank final: it has no initializer and is assigned exactly once in the static block at
         * the end of this holder, and Java refuses to compile the class if any blank static final
         * is left unassigned. It is not a constant variable, so readers load it at run time, and
         * the first read triggers initialization of StringResources. It cannot serve as a switch
         * case label or an annotation element value, unlike the literal-initialized fields around
         * it.
         */
        public static final int rta_dialog_cancel;

        public static final int rta_dialog_message;

        public static final int rta_dialog_no;

        public static final int rta_dialog_ok;

        /**
         * The five rta_dialog fields are all blank finals. The static block gives them 2131492932
         * through 2131492936 in declaration order, exactly the values between report_activity at
         * 2131492931 and search_menu_title at 2131492937, so the holder's sequence stays unbroken
         * where literal initializers give way to block assignments.
         */
        public static final int rta_dialog_title;

        /**
         * search_menu_title returns to a literal initializer at 2131492937, one above the last
         * value the static block assigns. The literals and the block values are set independently,
         * so changing a block value does not move this field.
         */
        public static final int search_menu_title = 2131492937;

        public static final int server_client_id = 2131492938;

        public static final int sign_out = 2131492939;

        public static final int signed_in_fmt = 2131492940;

        public static final int signed_out = 2131492941;

        /**
         * Between signed_out at 2131492941 and this field at 2131492943 the step is two, so no
         * field in this holder holds 2131492942.
         */
        public static final int status_bar_notification_info_overflow = 2131492943;

        /**
         * Has the same simple name as IdResources.title_text, whose value is 2131165373. The two
         * never clash because each is qualified by its holder, but importing both statically makes
         * an unqualified title_text ambiguous, and compilation fails where it is used. This is the
         * highest value in the holder.
         */
        public static final int title_text = 2131492944;

        static {
            // These assignments run once, when the JVM initializes StringResources, which happens
            // on the first read of one of these blank finals; reads of the literal-initialized
            // fields never trigger it. Each blank final must be assigned exactly once, so dropping
            // a line or adding a second assignment for the same field is a compile error. The
            // order of these lines does not matter, because each assigns only a literal.
            rta_dialog_cancel = 2131492932;
            rta_dialog_message = 2131492933;
            rta_dialog_no = 2131492934;
            rta_dialog_ok = 2131492935;
            rta_dialog_title = 2131492936;
        }

    }

    /**
     * Holds two fields: log_menu, a blank final set to 2131361792 in the static block, and main, a
     * constant at 2131361793. Both values lie above the layout holder's top value 2131296327 and
     * below the string holder's bottom value 2131492864.
     */
    public static final class MenuResources {

        public static final int log_menu;

        /**
         * main is a constant variable and log_menu is not, so a switch over a menu value may use
         * case AppResources.MenuResources.main but not case AppResources.MenuResources.log_menu.
         * Code that branches on both values has to compare log_menu with if statements.
         */
        public static final int main = 2131361793;

        static {
            // log_menu receives 2131361792, one below main, so the holder's two values are
            // consecutive. The first read of log_menu initializes MenuResources and runs this
            // assignment, while reads of main are compiled as the literal and never touch the
            // class.
            log_menu = 2131361792;
        }

    }

    /**
     * Layout identifiers span 2131296256, held by abc_action_bar_title_item, to 2131296327, held
     * by webview_fragmnet, declared in ascending value order. Literal-initialized fields and blank
     * finals alternate in the order of their names, so a neighbor's kind says nothing about a
     * field's own.
     */
    public static final class LayoutResources {

        /**
         * The abc_ entries take 2131296256 through 2131296283 in steps of one, from
         * abc_action_bar_title_item to abc_tooltip. All of them are literals, so every class that
         * reads them has the number compiled in.
         */
        public static final int abc_action_bar_title_item = 2131296256;

        public static final int abc_action_bar_up_container = 2131296257;

        public static final int abc_action_menu_item_layout = 2131296258;

        public static final int abc_action_menu_layout = 2131296259;

        public static final int abc_action_mode_bar = 2131296260;

        public static final int abc_action_mode_close_item_material = 2131296261;

        public static final int abc_activity_chooser_view = 2131296262;

        public static final int abc_activity_chooser_view_list_item = 2131296263;

        public static final int abc_alert_dialog_button_bar_material = 2131296264;

        public static final int abc_alert_dialog_material = 2131296265;

        public static final int abc_alert_dialog_title_material = 2131296266;

        public static final int abc_cascading_menu_item_layout = 2131296267;

        public static final int abc_dialog_title_material = 2131296268;

        public static final int abc_expanded_menu_layout = 2131296269;

        public static final int abc_list_menu_item_checkbox = 2131296270;

        public static final int abc_list_menu_item_icon = 2131296271;

        public static final int abc_list_menu_item_layout = 2131296272;

        public static final int abc_list_menu_item_radio = 2131296273;

        public static final int abc_popup_menu_header_item_layout = 2131296274;

        public static final int abc_popup_menu_item_layout = 2131296275;

        public static final int abc_screen_content_include = 2131296276;

        public static final int abc_screen_simple = 2131296277;

        public static final int abc_screen_simple_overlay_action_mode = 2131296278;

        public static final int abc_screen_toolbar = 2131296279;

        public static final int abc_search_dropdown_item_icons_2line = 2131296280;

        public static final int abc_search_view = 2131296281;

        public static final int abc_select_dialog_material = 2131296282;

        public static final int abc_tooltip = 2131296283;

        /**
         * activity_browser_shell gets 2131296284 in the static block, while the next declared
         * field, activity_notify, carries the literal 2131296286. No field in this holder holds
         * 2131296285, so the run of single steps breaks here.
         */
        public static final int activity_browser_shell;

        /**
         * activity_notify sits among blank finals but is itself a constant, so its number is
         * copied into callers at compile time. A new value in the static block reaches callers on
         * their next run without recompiling them, whereas a new value for this literal reaches
         * only callers that are recompiled. Keeping both kinds consistent after an edit therefore
         * needs every caller rebuilt.
         */
        public static final int activity_notify = 2131296286;

        /**
         * From activitylog to dialog_text_view, eight blank finals receive the consecutive block
         * values 2131296287 through 2131296294, one after another in declaration order.
         */
        public static final int activitylog;

        public static final int audiorecoder;

        public static final int bar_code_main;

        public static final int camera_activity;

        public static final int camera_crop_activity;

        public static final int confirmation_alert_dialog;

        public static final int croping_selector;

        public static final int dialog_text_view;

        /**
         * Holds the literal 2131296295, between dialog_text_view at 2131296294 and
         * fragment_settings at 2131296296, both of them blank finals. Reading this field needs no
         * class initialization; reading either neighbor does.
         */
        public static final int facebook_activity = 2131296295;

        public static final int fragment_settings;

        public static final int google_login_activity;

        public static final int log_table;

        /**
         * The notification_ group, from notification_action through
         * notification_template_part_time, holds fifteen consecutive literals, 2131296299 to
         * 2131296313, with none skipped.
         */
        public static final int notification_action = 2131296299;

        public static final int notification_action_tombstone = 2131296300;

        public static final int notification_media_action = 2131296301;

        public static final int notification_media_cancel_action = 2131296302;

        public static final int notification_template_big_media = 2131296303;

        public static final int notification_template_big_media_custom = 2131296304;

        public static final int notification_template_big_media_narrow = 2131296305;

        public static final int notification_template_big_media_narrow_custom = 2131296306;

        public static final int notification_template_custom_big = 2131296307;

        public static final int notification_template_icon_group = 2131296308;

        public static final int notification_template_lines_media = 2131296309;

        public static final int notification_template_media = 2131296310;

        public static final int notification_template_media_custom = 2131296311;

        public static final int notification_template_part_chronometer = 2131296312;

        public static final int notification_template_part_time = 2131296313;

        /**
         * notify_dialog_layout, preference_setting and qr_code_dialog are blank finals set to
         * 2131296314, 2131296315 and 2131296316. They follow directly after
         * notification_template_part_time's literal 2131296313.
         */
        public static final int notify_dialog_layout;

        public static final int preference_setting;

        public static final int qr_code_dialog;

        /**
         * The three select_dialog_ entries are literals at 2131296317, 2131296318 and 2131296319,
         * directly after the blank final qr_code_dialog at 2131296316.
         */
        public static final int select_dialog_item_material = 2131296317;

        public static final int select_dialog_multichoice_material = 2131296318;

        public static final int select_dialog_singlechoice_material = 2131296319;

        public static final int setting_item_view;

        /**
         * settings is a blank final at 2131296321, and support_simple_spinner_dropdown_item below
         * carries the literal 2131296323, so no field in this holder holds 2131296322.
         */
        public static final int settings;

        public static final int support_simple_spinner_dropdown_item = 2131296323;

        /**
         * video_view, videorecorder and videorecorder_video_play get 2131296324, 2131296325 and
         * 2131296326 from the static block, just below webview_fragmnet's literal 2131296327.
         */
        public static final int video_view;

        public static final int videorecorder;

        public static final int videorecorder_video_play;

        /**
         * The highest value in this holder is 2131296327. It is a literal, so reading it never
         * initializes LayoutResources, although every field from video_view up to it is a blank
         * final.
         */
        public static final int webview_fragmnet = 2131296327;

        static {
            // Assigns all twenty blank finals of the holder, in declaration order. A blank final
            // declared above but left out of this block fails compilation with a
            // definite-assignment error, and so does one assigned twice.
            activity_browser_shell = 2131296284;
            activitylog = 2131296287;
            audiorecoder = 2131296288;
            bar_code_main = 2131296289;
            camera_activity = 2131296290;
            camera_crop_activity = 2131296291;
            confirmation_alert_dialog = 2131296292;
            croping_selector = 2131296293;
            dialog_text_view = 2131296294;
            fragment_settings = 2131296296;
            google_login_activity = 2131296297;
            log_table = 2131296298;
            notify_dialog_layout = 2131296314;
            preference_setting = 2131296315;
            qr_code_dialog = 2131296316;
            setting_item_view = 2131296320;
            settings = 2131296321;
            video_view = 2131296324;
            videorecorder = 2131296325;
            videorecorder_video_play = 2131296326;
        }

    }

    /**
     * View identifiers run from action0 at 2131165190 to wrap_content at 2131165387, declared in
     * ascending order with several jumps. This holder has more blank finals than any other, so
     * more of its fields are read at run time and more of its reads initialize IdResources.
     */
    public static final class IdResources {

        /**
         * action0 holds the lowest value in the holder. The whole view-id range lies between the
         * drawable range, which ends at 2131099786, and the layout range, which starts at
         * 2131296256, so no view id equals any drawable or layout value.
         */
        public static final int action0 = 2131165190;

        public static final int action_bar = 2131165191;

        public static final int action_bar_activity_content = 2131165192;

        public static final int action_bar_container = 2131165193;

        public static final int action_bar_root = 2131165194;

        public static final int action_bar_spinner = 2131165195;

        public static final int action_bar_subtitle = 2131165196;

        public static final int action_bar_title = 2131165197;

        public static final int action_container = 2131165198;

        public static final int action_context_bar = 2131165199;

        /**
         * action_del_all at 2131165200 is a literal, but action_del_log and action_del_web_log,
         * declared next, are blank finals set to 2131165201 and 2131165202. A switch over these
         * three values can name only action_del_all in a case label; the other two need if
         * comparisons.
         */
        public static final int action_del_all = 2131165200;

        public static final int action_del_log;

        public static final int action_del_web_log;

        public static final int action_divider = 2131165203;

        public static final int action_image = 2131165204;

        public static final int action_menu_divider = 2131165205;

        public static final int action_menu_presenter = 2131165206;

        public static final int action_mode_bar = 2131165207;

        public static final int action_mode_bar_stub = 2131165208;

        public static final int action_mode_close_button = 2131165209;

        public static final int action_settings = 2131165210;

        public static final int action_text = 2131165211;

        public static final int actions = 2131165212;

        public static final int activity_chooser_view_content = 2131165213;

        public static final int add = 2131165214;

        public static final int adjust_height = 2131165215;

        public static final int adjust_width = 2131165216;

        public static final int alertTitle = 2131165217;

        /**
         * app is a blank final given 2131165220, while alertTitle just above holds 2131165217, so
         * 2131165218 and 2131165219 belong to no field here. async then continues at 2131165221.
         */
        public static final int app;

        public static final int async = 2131165221;

        public static final int audio_ll = 2131165222;

        public static final int auto = 2131165223;

        /**
         * blink_recording_text gets 2131165225. auto above holds 2131165223, so no field in this
         * holder holds 2131165224.
         */
        public static final int blink_recording_text;

        public static final int blocking = 2131165226;

        public static final int bottom = 2131165227;

        public static final int buttonPanel = 2131165228;

        /**
         * camera_surface at 2131165229 and cancel_done at 2131165231 are blank finals around the
         * literal cancel_action at 2131165230. After cancel_done, the next literal, checkbox,
         * jumps to 2131165235, so 2131165232 through 2131165234 are held by no field.
         */
        public static final int camera_surface;

        public static final int cancel_action = 2131165230;

        public static final int cancel_done;

        public static final int checkbox = 2131165235;

        public static final int chronometer = 2131165236;

        /**
         * close_button is set to 2131165239 in the static block, between chronometer's 2131165236
         * and content's 2131165241. None of 2131165237, 2131165238 or 2131165240 is held by a
         * field here.
         */
        public static final int close_button;

        public static final int content = 2131165241;

        public static final int contentPanel = 2131165242;

        public static final int custom = 2131165243;

        public static final int customPanel = 2131165244;

        public static final int dark = 2131165245;

        public static final int decor_content_parent = 2131165246;

        public static final int default_activity_button = 2131165247;

        public static final int detail = 2131165248;

        /**
         * dialog_message, dialog_negative and dialog_positive take 2131165249, 2131165250 and
         * 2131165251 from the static block, in the order they are declared. edit_query then skips
         * to 2131165253.
         */
        public static final int dialog_message;

        public static final int dialog_negative;

        public static final int dialog_positive;

        public static final int edit_query = 2131165253;

        public static final int end = 2131165254;

        public static final int end_padder = 2131165255;

        public static final int expand_activities_button = 2131165256;

        public static final int expanded_menu = 2131165257;

        /**
         * forever at 2131165261 follows expanded_menu at 2131165257, a jump of four. framelayout,
         * a blank final at 2131165262, then comes directly after it.
         */
        public static final int forever = 2131165261;

        public static final int framelayout;

        public static final int google_icon = 2131165263;

        public static final int group_divider = 2131165264;

        public static final int home = 2131165265;

        public static final int icon = 2131165267;

        public static final int icon_group = 2131165268;

        public static final int icon_only = 2131165269;

        /**
         * The three id_ fields are blank finals holding 2131165270, 2131165271 and 2131165272.
         * image returns to a literal at 2131165274, and img_icon, another blank final, sits at
         * 2131165276, so 2131165273 and 2131165275 are held by no field.
         */
        public static final int id_qr_code;

        public static final int id_settings_version;

        public static final int id_usersettings_text;

        public static final int image = 2131165274;

        public static final int img_icon;

        public static final int info = 2131165277;

        public static final int italic = 2131165278;

        public static final int item_touch_helper_previous_elevation = 2131165279;

        public static final int left = 2131165281;

        public static final int light = 2131165282;

        public static final int line1 = 2131165283;

        public static final int line3 = 2131165284;

        public static final int linearLayout = 2131165285;

        public static final int listMode = 2131165286;

        public static final int list_item = 2131165287;

        public static final int login_button = 2131165288;

        public static final int main_layout = 2131165289;

        public static final int media_actions = 2131165290;

        public static final int message = 2131165291;

        /**
         * mic_image is a blank final at 2131165292. multiply at 2131165294 and none at 2131165296
         * each skip one value.
         */
        public static final int mic_image;

        public static final int multiply = 2131165294;

        public static final int none = 2131165296;

        public static final int normal = 2131165297;

        public static final int notification_background = 2131165298;

        /**
         * notification_context_text, notification_title_image and notification_title_text are
         * blank finals placed among the literal notification_ fields. Their values 2131165299,
         * 2131165302 and 2131165303 fall inside the run 2131165298 to 2131165304 without gaps, so
         * blank and literal fields share one unbroken sequence.
         */
        public static final int notification_context_text;

        public static final int notification_main_column = 2131165300;

        public static final int notification_main_column_container = 2131165301;

        public static final int notification_title_image;

        public static final int notification_title_text;

        public static final int parentPanel = 2131165304;

        public static final int picture = 2131165305;

        /**
         * play_stop at 2131165306 is a blank final; progress_circular follows at 2131165308, so
         * 2131165307 is held by no field.
         */
        public static final int play_stop;

        public static final int progress_circular = 2131165308;

        public static final int progress_horizontal = 2131165309;

        /**
         * qr_code_dialog_layout is distinct from LayoutResources.qr_code_dialog: the names differ,
         * and so do the values, 2131165310 here against 2131296316 there.
         */
        public static final int qr_code_dialog_layout = 2131165310;
        public static final int radio = 2131165311;

        /**
         * record_stop and recordingText get 2131165312 and 2131165313 from the static block; right
         * then skips to 2131165315.
         */
        public static final int record_stop;

        public static final int recordingText;

        public static final int right = 2131165315;

        public static final int right_icon = 2131165316;

        public static final int right_side = 2131165317;

        public static final int screen = 2131165318;

        public static final int scrollIndicatorDown = 2131165319;

        public static final int scrollIndicatorUp = 2131165320;

        public static final int scrollView = 2131165321;

        public static final int search_badge = 2131165322;

        public static final int search_bar = 2131165323;

        public static final int search_button = 2131165324;

        public static final int search_close_btn = 2131165325;

        public static final int search_edit_frame = 2131165326;

        public static final int search_go_btn = 2131165327;

        public static final int search_mag_icon = 2131165328;

        public static final int search_plate = 2131165329;

        public static final int search_src_text = 2131165330;

        public static final int search_voice_btn = 2131165331;

        public static final int select_dialog_listview = 2131165332;

        public static final int setting = 2131165333;

        /**
         * From setting_dialog_accept to settingsView_usersettings_recyclerview, eight blank finals
         * take the consecutive values 2131165334 through 2131165341. They sit directly after the
         * literal setting at 2131165333 and directly before the literal shortcut at 2131165342.
         */
        public static final int setting_dialog_accept;

        public static final int setting_dialog_cancel;

        public static final int setting_icon;

        public static final int setting_name;

        public static final int settingsView_password_input;

        public static final int settingsView_systemsettings_layout;

        public static final int settingsView_systemsettings_recyclerview;

        public static final int settingsView_usersettings_recyclerview;

        public static final int shortcut = 2131165342;

        /**
         * sign_in_button is a blank final at 2131165346, while shortcut above holds 2131165342, so
         * 2131165343 to 2131165345 are held by no field. spacer resumes at 2131165347.
         */
        public static final int sign_in_button;

        public static final int spacer = 2131165347;

        public static final int split_action_bar = 2131165348;

        public static final int src_atop = 2131165349;

        public static final int src_in = 2131165350;

        public static final int src_over = 2131165351;

        public static final int standard = 2131165352;

        public static final int start = 2131165353;

        public static final int status_bar_latest_event_content = 2131165354;

        public static final int submenuarrow = 2131165355;

        public static final int submit_area = 2131165356;

        /**
         * surface and surface_view, blank finals at 2131165357 and 2131165358, lie between
         * submit_area at 2131165356 and tabMode at 2131165359, with no gap on either side.
         */
        public static final int surface;

        public static final int surface_view;

        public static final int tabMode = 2131165359;

        public static final int tag_transition_group = 2131165360;

        public static final int tag_unhandled_key_event_manager = 2131165361;

        public static final int tag_unhandled_key_listeners = 2131165362;

        public static final int text = 2131165363;

        public static final int text2 = 2131165364;

        public static final int textSpacerNoButtons = 2131165365;

        public static final int textSpacerNoTitle = 2131165366;

        public static final int textView = 2131165367;

        public static final int textView2 = 2131165368;

        public static final int time = 2131165369;

        public static final int title = 2131165370;

        public static final int titleDividerNoCustom = 2131165371;

        public static final int title_template = 2131165372;

        /**
         * This title_text holds 2131165373 and has no tie to StringResources.title_text at
         * 2131492944. A reference gets its value from the holder class it names, so moving a
         * reference to the other holder changes the number it gets.
         */
        public static final int title_text = 2131165373;

        public static final int top = 2131165374;

        public static final int topPanel = 2131165375;

        /**
         * txt_name at 2131165376 is a blank final; uniform follows at 2131165378, so 2131165377 is
         * held by no field.
         */
        public static final int txt_name;

        public static final int uniform = 2131165378;

        public static final int up = 2131165379;

        /**
         * video_play at 2131165381 and video_surface_view at 2131165382 are blank finals after up
         * at 2131165379, so 2131165380 is held by no field. video_webview continues as a literal
         * at 2131165383.
         */
        public static final int video_play;

        public static final int video_surface_view;

        public static final int video_webview = 2131165383;

        /**
         * webview at 2131165384 is the last blank final in the holder. wide follows at 2131165385,
         * and wrap_content skips to 2131165387, the holder's highest value.
         */
        public static final int webview;

        public static final int wide = 2131165385;

        public static final int wrap_content = 2131165387;

        static {
            // Assigns thirty-seven blank finals, more than any other holder's block, in the same
            // order as their declarations. The JVM runs these lines once, when IdResources is
            // first initialized. A read from another class first completes this block, so it
            // always sees the assigned value, and the value never changes afterwards.
            action_del_log = 2131165201;
            action_del_web_log = 2131165202;
            app = 2131165220;
            blink_recording_text = 2131165225;
            camera_surface = 2131165229;
            cancel_done = 2131165231;
            close_button = 2131165239;
            dialog_message = 2131165249;
            dialog_negative = 2131165250;
            dialog_positive = 2131165251;
            framelayout = 2131165262;
            id_qr_code = 2131165270;
            id_settings_version = 2131165271;
            id_usersettings_text = 2131165272;
            img_icon = 2131165276;
            mic_image = 2131165292;
            notification_context_text = 2131165299;
            notification_title_image = 2131165302;
            notification_title_text = 2131165303;
            play_stop = 2131165306;
            record_stop = 2131165312;
            recordingText = 2131165313;
            setting_dialog_accept = 2131165334;
            setting_dialog_cancel = 2131165335;
            setting_icon = 2131165336;
            setting_name = 2131165337;
            settingsView_password_input = 2131165338;
            settingsView_systemsettings_layout = 2131165339;
            settingsView_systemsettings_recyclerview = 2131165340;
            settingsView_usersettings_recyclerview = 2131165341;
            sign_in_button = 2131165346;
            surface = 2131165357;
            surface_view = 2131165358;
            txt_name = 2131165376;
            video_play = 2131165381;
            video_surface_view = 2131165382;
            webview = 2131165384;
        }

    }

    /**
     * Drawable identifiers span 2131099648 at abc_ab_share_pack_mtrl_alpha to 2131099786 at
     * tooltip_frame_light, the lowest of the six holders' ranges, declared in ascending order. Ten
     * fields here are blank finals; the rest are literals.
     */
    public static final class DrawableResources {

        /**
         * The abc_ entries hold 2131099648 through 2131099731 in steps of one, ending at
         * abc_vector_test. All of them are literals, so reading them never initializes
         * DrawableResources.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131099648;

        public static final int abc_action_bar_item_background_material = 2131099649;

        public static final int abc_btn_borderless_material = 2131099650;

        public static final int abc_btn_check_material = 2131099651;

        public static final int abc_btn_check_to_on_mtrl_000 = 2131099652;

        public static final int abc_btn_check_to_on_mtrl_015 = 2131099653;

        public static final int abc_btn_colored_material = 2131099654;

        public static final int abc_btn_default_mtrl_shape = 2131099655;

        public static final int abc_btn_radio_material = 2131099656;

        public static final int abc_btn_radio_to_on_mtrl_000 = 2131099657;

        public static final int abc_btn_radio_to_on_mtrl_015 = 2131099658;

        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131099659;

        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131099660;

        public static final int abc_cab_background_internal_bg = 2131099661;

        public static final int abc_cab_background_top_material = 2131099662;

        public static final int abc_cab_background_top_mtrl_alpha = 2131099663;

        public static final int abc_control_background_material = 2131099664;

        public static final int abc_dialog_material_background = 2131099665;

        public static final int abc_edit_text_material = 2131099666;

        public static final int abc_ic_ab_back_material = 2131099667;

        public static final int abc_ic_arrow_drop_right_black_24dp = 2131099668;

        public static final int abc_ic_clear_material = 2131099669;

        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131099670;

        public static final int abc_ic_go_search_api_material = 2131099671;

        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131099672;

        public static final int abc_ic_menu_cut_mtrl_alpha = 2131099673;

        public static final int abc_ic_menu_overflow_material = 2131099674;

        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131099675;

        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131099676;

        public static final int abc_ic_menu_share_mtrl_alpha = 2131099677;

        public static final int abc_ic_search_api_material = 2131099678;

        public static final int abc_ic_star_black_16dp = 2131099679;

        public static final int abc_ic_star_black_36dp = 2131099680;

        public static final int abc_ic_star_black_48dp = 2131099681;

        public static final int abc_ic_star_half_black_16dp = 2131099682;

        public static final int abc_ic_star_half_black_36dp = 2131099683;

        public static final int abc_ic_star_half_black_48dp = 2131099684;

        public static final int abc_ic_voice_search_api_material = 2131099685;

        public static final int abc_item_background_holo_dark = 2131099686;

        public static final int abc_item_background_holo_light = 2131099687;

        public static final int abc_list_divider_material = 2131099688;

        public static final int abc_list_divider_mtrl_alpha = 2131099689;

        public static final int abc_list_focused_holo = 2131099690;

        public static final int abc_list_longpressed_holo = 2131099691;

        public static final int abc_list_pressed_holo_dark = 2131099692;

        public static final int abc_list_pressed_holo_light = 2131099693;

        public static final int abc_list_selector_background_transition_holo_dark = 2131099694;

        public static final int abc_list_selector_background_transition_holo_light = 2131099695;

        public static final int abc_list_selector_disabled_holo_dark = 2131099696;

        public static final int abc_list_selector_disabled_holo_light = 2131099697;

        public static final int abc_list_selector_holo_dark = 2131099698;

        public static final int abc_list_selector_holo_light = 2131099699;

        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131099700;

        public static final int abc_popup_background_mtrl_mult = 2131099701;

        public static final int abc_ratingbar_indicator_material = 2131099702;

        public static final int abc_ratingbar_material = 2131099703;

        public static final int abc_ratingbar_small_material = 2131099704;

        public static final int abc_scrubber_control_off_mtrl_alpha = 2131099705;

        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131099706;

        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131099707;

        public static final int abc_scrubber_primary_mtrl_alpha = 2131099708;

        public static final int abc_scrubber_track_mtrl_alpha = 2131099709;

        public static final int abc_seekbar_thumb_material = 2131099710;

        public static final int abc_seekbar_tick_mark_material = 2131099711;

        public static final int abc_seekbar_track_material = 2131099712;

        public static final int abc_spinner_mtrl_am_alpha = 2131099713;

        public static final int abc_spinner_textfield_background_material = 2131099714;

        public static final int abc_switch_thumb_material = 2131099715;

        public static final int abc_switch_track_mtrl_alpha = 2131099716;

        public static final int abc_tab_indicator_material = 2131099717;

        public static final int abc_tab_indicator_mtrl_alpha = 2131099718;

        public static final int abc_text_cursor_material = 2131099719;

        public static final int abc_text_select_handle_left_mtrl_dark = 2131099720;

        public static final int abc_text_select_handle_left_mtrl_light = 2131099721;

        public static final int abc_text_select_handle_middle_mtrl_dark = 2131099722;

        public static final int abc_text_select_handle_middle_mtrl_light = 2131099723;

        public static final int abc_text_select_handle_right_mtrl_dark = 2131099724;

        public static final int abc_text_select_handle_right_mtrl_light = 2131099725;

        public static final int abc_textfield_activated_mtrl_alpha = 2131099726;

        public static final int abc_textfield_default_mtrl_alpha = 2131099727;

        public static final int abc_textfield_search_activated_mtrl_alpha = 2131099728;

        public static final int abc_textfield_search_default_mtrl_alpha = 2131099729;

        public static final int abc_textfield_search_material = 2131099730;

        public static final int abc_vector_test = 2131099731;

        /**
         * audio_recording_started and audio_recording_stopped are blank finals at 2131099732 and
         * 2131099733, directly after abc_vector_test. The literal camera_click then sits at
         * 2131099735, so 2131099734 is held by no field.
         */
        public static final int audio_recording_started;

        public static final int audio_recording_stopped;

        public static final int camera_click = 2131099735;

        /**
         * clear_cache_icon is a blank final at 2131099736 between two literals, camera_click at
         * 2131099735 and close at 2131099737. The sequence is unbroken here even though these
         * neighbors get their values in different ways.
         */
        public static final int clear_cache_icon;

        public static final int close = 2131099737;

        public static final int common_full_open_on_phone = 2131099738;

        public static final int common_google_signin_btn_icon_dark = 2131099739;

        public static final int common_google_signin_btn_icon_dark_focused = 2131099740;

        public static final int common_google_signin_btn_icon_dark_normal = 2131099741;

        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099742;

        public static final int common_google_signin_btn_icon_disabled = 2131099743;

        public static final int common_google_signin_btn_icon_light = 2131099744;

        public static final int common_google_signin_btn_icon_light_focused = 2131099745;

        public static final int common_google_signin_btn_icon_light_normal = 2131099746;

        public static final int common_google_signin_btn_icon_light_normal_background = 2131099747;

        public static final int common_google_signin_btn_text_dark = 2131099748;

        public static final int common_google_signin_btn_text_dark_focused = 2131099749;

        public static final int common_google_signin_btn_text_dark_normal = 2131099750;

        public static final int common_google_signin_btn_text_dark_normal_background = 2131099751;

        public static final int common_google_signin_btn_text_disabled = 2131099752;

        public static final int common_google_signin_btn_text_light = 2131099753;

        public static final int common_google_signin_btn_text_light_focused = 2131099754;

        public static final int common_google_signin_btn_text_light_normal = 2131099755;

        public static final int common_google_signin_btn_text_light_normal_background = 2131099756;

        public static final int default_settings_black = 2131099757;

        public static final int dialog = 2131099758;

        /**
         * googleg_color holds 2131099760, while dialog just above holds 2131099758, so no field in
         * this holder holds 2131099759. The googleg_ entries then run on at 2131099761 and
         * 2131099762.
         */
        public static final int googleg_color = 2131099760;

        public static final int googleg_disabled_color_18 = 2131099761;

        public static final int googleg_standard_color_18 = 2131099762;

        /**
         * ic_launcher, ic_stat_notification, logs_icon and mail_db_icon are blank finals at
         * 2131099763 through 2131099766, directly after the literal googleg_standard_color_18 at
         * 2131099762.
         */
        public static final int ic_launcher;

        public static final int ic_stat_notification;

        public static final int logs_icon;

        public static final int mail_db_icon;

        /**
         * network_bootstrap_user is set to 2131099768, and no field in this holder holds
         * 2131099767. notification_action_background returns to literals at 2131099769.
         */
        public static final int network_bootstrap_user;

        public static final int notification_action_background = 2131099769;

        public static final int notification_bg = 2131099770;

        public static final int notification_bg_low = 2131099771;

        public static final int notification_bg_low_normal = 2131099772;

        public static final int notification_bg_low_pressed = 2131099773;

        public static final int notification_bg_normal = 2131099774;

        public static final int notification_bg_normal_pressed = 2131099775;

        public static final int notification_icon_background = 2131099776;

        public static final int notification_template_icon_bg = 2131099777;

        public static final int notification_template_icon_low_bg = 2131099778;

        public static final int notification_tile_bg = 2131099779;

        public static final int notify_panel_notification_icon_bg = 2131099780;

        public static final int placeholder = 2131099781;

        public static final int red_dot = 2131099782;

        /**
         * speaker and sync_icon, blank finals at 2131099783 and 2131099784, fill the space between
         * red_dot at 2131099782 and tooltip_frame_dark at 2131099785.
         */
        public static final int speaker;

        public static final int sync_icon;

        public static final int tooltip_frame_dark = 2131099785;

        public static final int tooltip_frame_light = 2131099786;

        static {
            // The ten assignments follow declaration order. A class that reads ic_launcher, for
            // example, triggers this block once, while a class that reads only literal fields such
            // as red_dot never does, since those reads were compiled to the number itself.
            audio_recording_started = 2131099732;
            audio_recording_stopped = 2131099733;
            clear_cache_icon = 2131099736;
            ic_launcher = 2131099763;
            ic_stat_notification = 2131099764;
            logs_icon = 2131099765;
            mail_db_icon = 2131099766;
            network_bootstrap_user = 2131099768;
            speaker = 2131099783;
            sync_icon = 2131099784;
        }

    }

    /**
     * Style identifiers cover 2131558400 at AlertDialog_AppCompat to 2131558759 at
     * Widget_Support_CoordinatorLayout, the highest of the six holders' ranges. Unlike in the
     * other holders, declaration order here is not always value order, so a field's place in the
     * list does not give its value. Four fields are blank finals.
     */
    public static final class StyleResources {

        public static final int AlertDialog_AppCompat = 2131558400;

        public static final int AlertDialog_AppCompat_Light = 2131558401;

        public static final int Animation_AppCompat_Dialog = 2131558402;

        public static final int Animation_AppCompat_DropDownUp = 2131558403;

        public static final int Animation_AppCompat_Tooltip = 2131558404;

        public static final int AppBaseTheme = 2131558405;

        /**
         * AppTheme is a blank final given 2131558406, between AppBaseTheme's literal 2131558405
         * and Base_AlertDialog_AppCompat's 2131558407. AppBaseTheme can be a switch case label,
         * but AppTheme cannot.
         */
        public static final int AppTheme;

        public static final int Base_AlertDialog_AppCompat = 2131558407;

        public static final int Base_AlertDialog_AppCompat_Light = 2131558408;

        public static final int Base_Animation_AppCompat_Dialog = 2131558409;

        public static final int Base_Animation_AppCompat_DropDownUp = 2131558410;

        public static final int Base_Animation_AppCompat_Tooltip = 2131558411;

        public static final int Base_DialogWindowTitle_AppCompat = 2131558412;

        public static final int Base_DialogWindowTitleBackground_AppCompat = 2131558413;

        public static final int Base_TextAppearance_AppCompat = 2131558414;

        public static final int Base_TextAppearance_AppCompat_Body1 = 2131558415;

        public static final int Base_TextAppearance_AppCompat_Body2 = 2131558416;

        public static final int Base_TextAppearance_AppCompat_Button = 2131558417;

        public static final int Base_TextAppearance_AppCompat_Caption = 2131558418;

        public static final int Base_TextAppearance_AppCompat_Display1 = 2131558419;

        public static final int Base_TextAppearance_AppCompat_Display2 = 2131558420;

        public static final int Base_TextAppearance_AppCompat_Display3 = 2131558421;

        public static final int Base_TextAppearance_AppCompat_Display4 = 2131558422;

        public static final int Base_TextAppearance_AppCompat_Headline = 2131558423;

        public static final int Base_TextAppearance_AppCompat_Inverse = 2131558424;

        public static final int Base_TextAppearance_AppCompat_Large = 2131558425;

        public static final int Base_TextAppearance_AppCompat_Large_Inverse = 2131558426;

        public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131558427;

        public static final int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131558428;

        public static final int Base_TextAppearance_AppCompat_Medium = 2131558429;

        public static final int Base_TextAppearance_AppCompat_Medium_Inverse = 2131558430;

        public static final int Base_TextAppearance_AppCompat_Menu = 2131558431;

        public static final int Base_TextAppearance_AppCompat_SearchResult = 2131558432;

        public static final int Base_TextAppearance_AppCompat_SearchResult_Subtitle = 2131558433;

        public static final int Base_TextAppearance_AppCompat_SearchResult_Title = 2131558434;

        public static final int Base_TextAppearance_AppCompat_Small = 2131558435;

        public static final int Base_TextAppearance_AppCompat_Small_Inverse = 2131558436;

        public static final int Base_TextAppearance_AppCompat_Subhead = 2131558437;

        public static final int Base_TextAppearance_AppCompat_Subhead_Inverse = 2131558438;

        public static final int Base_TextAppearance_AppCompat_Title = 2131558439;

        public static final int Base_TextAppearance_AppCompat_Title_Inverse = 2131558440;

        public static final int Base_TextAppearance_AppCompat_Tooltip = 2131558441;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131558442;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131558443;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131558444;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title = 2131558445;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131558446;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131558447;

        public static final int Base_TextAppearance_AppCompat_Widget_ActionMode_Title = 2131558448;

        public static final int Base_TextAppearance_AppCompat_Widget_Button = 2131558449;

        public static final int Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored = 2131558450;

        public static final int Base_TextAppearance_AppCompat_Widget_Button_Colored = 2131558451;

        public static final int Base_TextAppearance_AppCompat_Widget_Button_Inverse = 2131558452;

        public static final int Base_TextAppearance_AppCompat_Widget_DropDownItem = 2131558453;

        public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Header = 2131558454;

        public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131558455;

        public static final int Base_TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131558456;

        public static final int Base_TextAppearance_AppCompat_Widget_Switch = 2131558457;

        public static final int Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem = 2131558458;

        public static final int Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 2131558459;

        public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle = 2131558460;

        public static final int Base_TextAppearance_Widget_AppCompat_Toolbar_Title = 2131558461;

        public static final int Base_Theme_AppCompat = 2131558462;

        public static final int Base_Theme_AppCompat_CompactMenu = 2131558463;

        public static final int Base_Theme_AppCompat_Dialog = 2131558464;

        public static final int Base_Theme_AppCompat_Dialog_Alert = 2131558465;

        public static final int Base_Theme_AppCompat_Dialog_FixedSize = 2131558466;

        public static final int Base_Theme_AppCompat_Dialog_MinWidth = 2131558467;

        public static final int Base_Theme_AppCompat_DialogWhenLarge = 2131558468;

        public static final int Base_Theme_AppCompat_Light = 2131558469;

        public static final int Base_Theme_AppCompat_Light_DarkActionBar = 2131558470;

        public static final int Base_Theme_AppCompat_Light_Dialog = 2131558471;

        public static final int Base_Theme_AppCompat_Light_Dialog_Alert = 2131558472;

        public static final int Base_Theme_AppCompat_Light_Dialog_FixedSize = 2131558473;

        public static final int Base_Theme_AppCompat_Light_Dialog_MinWidth = 2131558474;

        public static final int Base_Theme_AppCompat_Light_DialogWhenLarge = 2131558475;

        public static final int Base_ThemeOverlay_AppCompat = 2131558476;

        public static final int Base_ThemeOverlay_AppCompat_ActionBar = 2131558477;

        public static final int Base_ThemeOverlay_AppCompat_Dark = 2131558478;

        public static final int Base_ThemeOverlay_AppCompat_Dark_ActionBar = 2131558479;

        public static final int Base_ThemeOverlay_AppCompat_Dialog = 2131558480;

        public static final int Base_ThemeOverlay_AppCompat_Dialog_Alert = 2131558481;

        public static final int Base_ThemeOverlay_AppCompat_Light = 2131558482;

        /**
         * Base_V21_ThemeOverlay_AppCompat_Dialog is declared before the four Base_V21_Theme_
         * fields but holds 2131558487, above their values 2131558483 through 2131558486. Sorted by
         * value, the five run Theme, Theme_Dialog, Theme_Light, Theme_Light_Dialog and then
         * ThemeOverlay_Dialog, which differs from declaration order. Base_V22_Theme_AppCompat
         * continues at 2131558488.
         */
        public static final int Base_V21_ThemeOverlay_AppCompat_Dialog = 2131558487;

        public static final int Base_V21_Theme_AppCompat = 2131558483;

        public static final int Base_V21_Theme_AppCompat_Dialog = 2131558484;

        public static final int Base_V21_Theme_AppCompat_Light = 2131558485;

        public static final int Base_V21_Theme_AppCompat_Light_Dialog = 2131558486;

        public static final int Base_V22_Theme_AppCompat = 2131558488;

        public static final int Base_V22_Theme_AppCompat_Light = 2131558489;

        public static final int Base_V23_Theme_AppCompat = 2131558490;

        public static final int Base_V23_Theme_AppCompat_Light = 2131558491;

        public static final int Base_V26_Theme_AppCompat = 2131558492;

        public static final int Base_V26_Theme_AppCompat_Light = 2131558493;

        public static final int Base_V26_Widget_AppCompat_Toolbar = 2131558494;

        public static final int Base_V28_Theme_AppCompat = 2131558495;

        public static final int Base_V28_Theme_AppCompat_Light = 2131558496;

        /**
         * The same split recurs in the V7 group: Base_V7_ThemeOverlay_AppCompat_Dialog at
         * 2131558501 is declared first, the four Base_V7_Theme_ fields follow at 2131558497 to
         * 2131558500, and Base_V7_Widget_AppCompat_AutoCompleteTextView resumes ascending order at
         * 2131558502.
         */
        public static final int Base_V7_ThemeOverlay_AppCompat_Dialog = 2131558501;

        public static final int Base_V7_Theme_AppCompat = 2131558497;

        public static final int Base_V7_Theme_AppCompat_Dialog = 2131558498;

        public static final int Base_V7_Theme_AppCompat_Light = 2131558499;

        public static final int Base_V7_Theme_AppCompat_Light_Dialog = 2131558500;

        public static final int Base_V7_Widget_AppCompat_AutoCompleteTextView = 2131558502;

        public static final int Base_V7_Widget_AppCompat_EditText = 2131558503;

        public static final int Base_V7_Widget_AppCompat_Toolbar = 2131558504;

        public static final int Base_Widget_AppCompat_ActionBar = 2131558505;

        public static final int Base_Widget_AppCompat_ActionBar_Solid = 2131558506;

        public static final int Base_Widget_AppCompat_ActionBar_TabBar = 2131558507;

        public static final int Base_Widget_AppCompat_ActionBar_TabText = 2131558508;

        public static final int Base_Widget_AppCompat_ActionBar_TabView = 2131558509;

        public static final int Base_Widget_AppCompat_ActionButton = 2131558510;

        public static final int Base_Widget_AppCompat_ActionButton_CloseMode = 2131558511;

        public static final int Base_Widget_AppCompat_ActionButton_Overflow = 2131558512;

        public static final int Base_Widget_AppCompat_ActionMode = 2131558513;

        public static final int Base_Widget_AppCompat_ActivityChooserView = 2131558514;

        public static final int Base_Widget_AppCompat_AutoCompleteTextView = 2131558515;

        public static final int Base_Widget_AppCompat_Button = 2131558516;

        public static final int Base_Widget_AppCompat_Button_Borderless = 2131558517;

        public static final int Base_Widget_AppCompat_Button_Borderless_Colored = 2131558518;

        public static final int Base_Widget_AppCompat_Button_ButtonBar_AlertDialog = 2131558519;

        public static final int Base_Widget_AppCompat_Button_Colored = 2131558520;

        public static final int Base_Widget_AppCompat_Button_Small = 2131558521;

        public static final int Base_Widget_AppCompat_ButtonBar = 2131558522;

        public static final int Base_Widget_AppCompat_ButtonBar_AlertDialog = 2131558523;

        public static final int Base_Widget_AppCompat_CompoundButton_CheckBox = 2131558524;

        public static final int Base_Widget_AppCompat_CompoundButton_RadioButton = 2131558525;

        public static final int Base_Widget_AppCompat_CompoundButton_Switch = 2131558526;

        public static final int Base_Widget_AppCompat_DrawerArrowToggle = 2131558527;

        public static final int Base_Widget_AppCompat_DrawerArrowToggle_Common = 2131558528;

        public static final int Base_Widget_AppCompat_DropDownItem_Spinner = 2131558529;

        public static final int Base_Widget_AppCompat_EditText = 2131558530;

        public static final int Base_Widget_AppCompat_ImageButton = 2131558531;

        public static final int Base_Widget_AppCompat_Light_ActionBar = 2131558532;

        public static final int Base_Widget_AppCompat_Light_ActionBar_Solid = 2131558533;

        public static final int Base_Widget_AppCompat_Light_ActionBar_TabBar = 2131558534;

        public static final int Base_Widget_AppCompat_Light_ActionBar_TabText = 2131558535;

        public static final int Base_Widget_AppCompat_Light_ActionBar_TabText_Inverse = 2131558536;

        public static final int Base_Widget_AppCompat_Light_ActionBar_TabView = 2131558537;

        public static final int Base_Widget_AppCompat_Light_PopupMenu = 2131558538;

        public static final int Base_Widget_AppCompat_Light_PopupMenu_Overflow = 2131558539;

        public static final int Base_Widget_AppCompat_ListMenuView = 2131558540;

        public static final int Base_Widget_AppCompat_ListPopupWindow = 2131558541;

        public static final int Base_Widget_AppCompat_ListView = 2131558542;

        public static final int Base_Widget_AppCompat_ListView_DropDown = 2131558543;

        public static final int Base_Widget_AppCompat_ListView_Menu = 2131558544;

        public static final int Base_Widget_AppCompat_PopupMenu = 2131558545;

        public static final int Base_Widget_AppCompat_PopupMenu_Overflow = 2131558546;

        public static final int Base_Widget_AppCompat_PopupWindow = 2131558547;

        public static final int Base_Widget_AppCompat_ProgressBar = 2131558548;

        public static final int Base_Widget_AppCompat_ProgressBar_Horizontal = 2131558549;

        public static final int Base_Widget_AppCompat_RatingBar = 2131558550;

        public static final int Base_Widget_AppCompat_RatingBar_Indicator = 2131558551;

        public static final int Base_Widget_AppCompat_RatingBar_Small = 2131558552;

        public static final int Base_Widget_AppCompat_SearchView = 2131558553;

        public static final int Base_Widget_AppCompat_SearchView_ActionBar = 2131558554;

        public static final int Base_Widget_AppCompat_SeekBar = 2131558555;

        public static final int Base_Widget_AppCompat_SeekBar_Discrete = 2131558556;

        public static final int Base_Widget_AppCompat_Spinner = 2131558557;

        public static final int Base_Widget_AppCompat_Spinner_Underlined = 2131558558;

        public static final int Base_Widget_AppCompat_TextView_SpinnerItem = 2131558559;

        public static final int Base_Widget_AppCompat_Toolbar = 2131558560;

        public static final int Base_Widget_AppCompat_Toolbar_Button_Navigation = 2131558561;

        /**
         * CustomAlertDialogStyle, DialogAppTheme and MyAlertDialogStyle are literals at 2131558562
         * to 2131558564. They follow Base_Widget_AppCompat_Toolbar_Button_Navigation at 2131558561
         * directly.
         */
        public static final int CustomAlertDialogStyle = 2131558562;

        public static final int DialogAppTheme = 2131558563;

        public static final int MyAlertDialogStyle = 2131558564;

        /**
         * MyAlertDialogStyle2 and MyTheme are blank finals at 2131558565 and 2131558566, so the
         * values stay contiguous up to Platform_AppCompat at 2131558567. Unlike
         * MyAlertDialogStyle, these two are loaded at run time.
         */
        public static final int MyAlertDialogStyle2;

        public static final int MyTheme;

        public static final int Platform_AppCompat = 2131558567;

        public static final int Platform_AppCompat_Light = 2131558568;

        public static final int Platform_ThemeOverlay_AppCompat = 2131558569;

        public static final int Platform_ThemeOverlay_AppCompat_Dark = 2131558570;

        public static final int Platform_ThemeOverlay_AppCompat_Light = 2131558571;

        public static final int Platform_V21_AppCompat = 2131558572;

        public static final int Platform_V21_AppCompat_Light = 2131558573;

        public static final int Platform_V25_AppCompat = 2131558574;

        public static final int Platform_V25_AppCompat_Light = 2131558575;

        public static final int Platform_Widget_AppCompat_Spinner = 2131558576;

        public static final int RtlOverlay_DialogWindowTitle_AppCompat = 2131558577;

        public static final int RtlOverlay_Widget_AppCompat_ActionBar_TitleItem = 2131558578;

        public static final int RtlOverlay_Widget_AppCompat_DialogTitle_Icon = 2131558579;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem = 2131558580;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup = 2131558581;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Shortcut = 2131558582;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow = 2131558583;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Text = 2131558584;

        public static final int RtlOverlay_Widget_AppCompat_PopupMenuItem_Title = 2131558585;

        public static final int RtlOverlay_Widget_AppCompat_Search_DropDown = 2131558586;

        public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1 = 2131558587;

        public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2 = 2131558588;

        public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Query = 2131558589;

        public static final int RtlOverlay_Widget_AppCompat_Search_DropDown_Text = 2131558590;

        public static final int RtlOverlay_Widget_AppCompat_SearchView_MagIcon = 2131558591;

        public static final int RtlUnderlay_Widget_AppCompat_ActionButton = 2131558592;

        public static final int RtlUnderlay_Widget_AppCompat_ActionButton_Overflow = 2131558593;

        public static final int TextAppearance_AppCompat = 2131558594;

        public static final int TextAppearance_AppCompat_Body1 = 2131558595;

        public static final int TextAppearance_AppCompat_Body2 = 2131558596;

        public static final int TextAppearance_AppCompat_Button = 2131558597;

        public static final int TextAppearance_AppCompat_Caption = 2131558598;

        public static final int TextAppearance_AppCompat_Display1 = 2131558599;

        public static final int TextAppearance_AppCompat_Display2 = 2131558600;

        public static final int TextAppearance_AppCompat_Display3 = 2131558601;

        public static final int TextAppearance_AppCompat_Display4 = 2131558602;

        public static final int TextAppearance_AppCompat_Headline = 2131558603;

        public static final int TextAppearance_AppCompat_Inverse = 2131558604;

        public static final int TextAppearance_AppCompat_Large = 2131558605;

        public static final int TextAppearance_AppCompat_Large_Inverse = 2131558606;

        public static final int TextAppearance_AppCompat_Light_SearchResult_Subtitle = 2131558607;

        public static final int TextAppearance_AppCompat_Light_SearchResult_Title = 2131558608;

        public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131558609;

        public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131558610;

        public static final int TextAppearance_AppCompat_Medium = 2131558611;

        public static final int TextAppearance_AppCompat_Medium_Inverse = 2131558612;

        public static final int TextAppearance_AppCompat_Menu = 2131558613;

        public static final int TextAppearance_AppCompat_SearchResult_Subtitle = 2131558614;

        public static final int TextAppearance_AppCompat_SearchResult_Title = 2131558615;

        public static final int TextAppearance_AppCompat_Small = 2131558616;

        public static final int TextAppearance_AppCompat_Small_Inverse = 2131558617;

        public static final int TextAppearance_AppCompat_Subhead = 2131558618;

        public static final int TextAppearance_AppCompat_Subhead_Inverse = 2131558619;

        public static final int TextAppearance_AppCompat_Title = 2131558620;

        public static final int TextAppearance_AppCompat_Title_Inverse = 2131558621;

        public static final int TextAppearance_AppCompat_Tooltip = 2131558622;

        public static final int TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131558623;

        public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131558624;

        public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131558625;

        public static final int TextAppearance_AppCompat_Widget_ActionBar_Title = 2131558626;

        public static final int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131558627;

        public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131558628;

        public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = 2131558629;

        public static final int TextAppearance_AppCompat_Widget_ActionMode_Title = 2131558630;

        public static final int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = 2131558631;

        public static final int TextAppearance_AppCompat_Widget_Button = 2131558632;

        public static final int TextAppearance_AppCompat_Widget_Button_Borderless_Colored = 2131558633;

        public static final int TextAppearance_AppCompat_Widget_Button_Colored = 2131558634;

        public static final int TextAppearance_AppCompat_Widget_Button_Inverse = 2131558635;

        public static final int TextAppearance_AppCompat_Widget_DropDownItem = 2131558636;

        public static final int TextAppearance_AppCompat_Widget_PopupMenu_Header = 2131558637;

        public static final int TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131558638;

        public static final int TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131558639;

        public static final int TextAppearance_AppCompat_Widget_Switch = 2131558640;

        public static final int TextAppearance_AppCompat_Widget_TextView_SpinnerItem = 2131558641;

        /**
         * The TextAppearance_Compat_Notification group holds ten consecutive literals, 2131558642
         * through 2131558651. Each _Media variant sits one above its base entry, such as Info at
         * 2131558643 and Info_Media at 2131558644.
         */
        public static final int TextAppearance_Compat_Notification = 2131558642;

        public static final int TextAppearance_Compat_Notification_Info = 2131558643;

        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558644;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131558645;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558646;

        public static final int TextAppearance_Compat_Notification_Media = 2131558647;

        public static final int TextAppearance_Compat_Notification_Time = 2131558648;

        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558649;

        public static final int TextAppearance_Compat_Notification_Title = 2131558650;

        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558651;

        public static final int TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 2131558652;

        public static final int TextAppearance_Widget_AppCompat_Toolbar_Subtitle = 2131558653;

        public static final int TextAppearance_Widget_AppCompat_Toolbar_Title = 2131558654;

        public static final int Theme_AppCompat = 2131558655;

        public static final int Theme_AppCompat_CompactMenu = 2131558656;

        public static final int Theme_AppCompat_DayNight = 2131558657;

        public static final int Theme_AppCompat_DayNight_DarkActionBar = 2131558658;

        public static final int Theme_AppCompat_DayNight_Dialog = 2131558659;

        public static final int Theme_AppCompat_DayNight_Dialog_Alert = 2131558660;

        public static final int Theme_AppCompat_DayNight_Dialog_MinWidth = 2131558661;

        public static final int Theme_AppCompat_DayNight_DialogWhenLarge = 2131558662;

        public static final int Theme_AppCompat_DayNight_NoActionBar = 2131558663;

        public static final int Theme_AppCompat_Dialog = 2131558664;

        public static final int Theme_AppCompat_Dialog_Alert = 2131558665;

        public static final int Theme_AppCompat_Dialog_MinWidth = 2131558666;

        public static final int Theme_AppCompat_DialogWhenLarge = 2131558667;

        public static final int Theme_AppCompat_Light = 2131558668;

        public static final int Theme_AppCompat_Light_DarkActionBar = 2131558669;

        public static final int Theme_AppCompat_Light_Dialog = 2131558670;

        public static final int Theme_AppCompat_Light_Dialog_Alert = 2131558671;

        public static final int Theme_AppCompat_Light_Dialog_MinWidth = 2131558672;

        public static final int Theme_AppCompat_Light_DialogWhenLarge = 2131558673;

        public static final int Theme_AppCompat_Light_NoActionBar = 2131558674;

        public static final int Theme_AppCompat_NoActionBar = 2131558675;

        /**
         * Theme_Dialog is declared after Theme_AppCompat_NoActionBar at 2131558675 and before
         * ThemeOverlay_AppCompat at 2131558676, yet the static block gives it 2131558684. That
         * value lies above ThemeOverlay_MyNoTitleActivity at 2131558683 and just below
         * Widget_AppCompat_ActionBar at 2131558685, so it fits the sequence only when fields are
         * sorted by value.
         */
        public static final int Theme_Dialog;

        public static final int ThemeOverlay_AppCompat = 2131558676;

        public static final int ThemeOverlay_AppCompat_ActionBar = 2131558677;

        public static final int ThemeOverlay_AppCompat_Dark = 2131558678;

        public static final int ThemeOverlay_AppCompat_Dark_ActionBar = 2131558679;

        public static final int ThemeOverlay_AppCompat_Dialog = 2131558680;

        public static final int ThemeOverlay_AppCompat_Dialog_Alert = 2131558681;

        public static final int ThemeOverlay_AppCompat_Light = 2131558682;

        /**
         * ThemeOverlay_MyNoTitleActivity at 2131558683 ends the ThemeOverlay run that began at
         * 2131558676. The next declared literal jumps to 2131558685 because 2131558684 belongs to
         * the blank final Theme_Dialog, declared earlier.
         */
        public static final int ThemeOverlay_MyNoTitleActivity = 2131558683;

        public static final int Widget_AppCompat_ActionBar = 2131558685;

        public static final int Widget_AppCompat_ActionBar_Solid = 2131558686;

        public static final int Widget_AppCompat_ActionBar_TabBar = 2131558687;

        public static final int Widget_AppCompat_ActionBar_TabText = 2131558688;

        public static final int Widget_AppCompat_ActionBar_TabView = 2131558689;

        public static final int Widget_AppCompat_ActionButton = 2131558690;

        public static final int Widget_AppCompat_ActionButton_CloseMode = 2131558691;

        public static final int Widget_AppCompat_ActionButton_Overflow = 2131558692;

        public static final int Widget_AppCompat_ActionMode = 2131558693;

        public static final int Widget_AppCompat_ActivityChooserView = 2131558694;

        public static final int Widget_AppCompat_AutoCompleteTextView = 2131558695;

        public static final int Widget_AppCompat_Button = 2131558696;

        public static final int Widget_AppCompat_Button_Borderless = 2131558697;

        public static final int Widget_AppCompat_Button_Borderless_Colored = 2131558698;

        public static final int Widget_AppCompat_Button_ButtonBar_AlertDialog = 2131558699;

        public static final int Widget_AppCompat_Button_Colored = 2131558700;

        public static final int Widget_AppCompat_Button_Small = 2131558701;

        public static final int Widget_AppCompat_ButtonBar = 2131558702;

        public static final int Widget_AppCompat_ButtonBar_AlertDialog = 2131558703;

        public static final int Widget_AppCompat_CompoundButton_CheckBox = 2131558704;

        public static final int Widget_AppCompat_CompoundButton_RadioButton = 2131558705;

        public static final int Widget_AppCompat_CompoundButton_Switch = 2131558706;

        public static final int Widget_AppCompat_DrawerArrowToggle = 2131558707;

        public static final int Widget_AppCompat_DropDownItem_Spinner = 2131558708;

        public static final int Widget_AppCompat_EditText = 2131558709;

        public static final int Widget_AppCompat_ImageButton = 2131558710;

        public static final int Widget_AppCompat_Light_ActionBar = 2131558711;

        public static final int Widget_AppCompat_Light_ActionBar_Solid = 2131558712;

        public static final int Widget_AppCompat_Light_ActionBar_Solid_Inverse = 2131558713;

        public static final int Widget_AppCompat_Light_ActionBar_TabBar = 2131558714;

        public static final int Widget_AppCompat_Light_ActionBar_TabBar_Inverse = 2131558715;

        public static final int Widget_AppCompat_Light_ActionBar_TabText = 2131558716;

        public static final int Widget_AppCompat_Light_ActionBar_TabText_Inverse = 2131558717;

        public static final int Widget_AppCompat_Light_ActionBar_TabView = 2131558718;

        public static final int Widget_AppCompat_Light_ActionBar_TabView_Inverse = 2131558719;

        public static final int Widget_AppCompat_Light_ActionButton = 2131558720;

        public static final int Widget_AppCompat_Light_ActionButton_CloseMode = 2131558721;

        public static final int Widget_AppCompat_Light_ActionButton_Overflow = 2131558722;

        public static final int Widget_AppCompat_Light_ActionMode_Inverse = 2131558723;

        public static final int Widget_AppCompat_Light_ActivityChooserView = 2131558724;

        public static final int Widget_AppCompat_Light_AutoCompleteTextView = 2131558725;

        public static final int Widget_AppCompat_Light_DropDownItem_Spinner = 2131558726;

        public static final int Widget_AppCompat_Light_ListPopupWindow = 2131558727;

        public static final int Widget_AppCompat_Light_ListView_DropDown = 2131558728;

        public static final int Widget_AppCompat_Light_PopupMenu = 2131558729;

        public static final int Widget_AppCompat_Light_PopupMenu_Overflow = 2131558730;

        public static final int Widget_AppCompat_Light_SearchView = 2131558731;

        public static final int Widget_AppCompat_Light_Spinner_DropDown_ActionBar = 2131558732;

        public static final int Widget_AppCompat_ListMenuView = 2131558733;

        public static final int Widget_AppCompat_ListPopupWindow = 2131558734;

        public static final int Widget_AppCompat_ListView = 2131558735;

        public static final int Widget_AppCompat_ListView_DropDown = 2131558736;

        public static final int Widget_AppCompat_ListView_Menu = 2131558737;

        public static final int Widget_AppCompat_PopupMenu = 2131558738;

        public static final int Widget_AppCompat_PopupMenu_Overflow = 2131558739;

        public static final int Widget_AppCompat_PopupWindow = 2131558740;

        public static final int Widget_AppCompat_ProgressBar = 2131558741;

        public static final int Widget_AppCompat_ProgressBar_Horizontal = 2131558742;

        public static final int Widget_AppCompat_RatingBar = 2131558743;

        public static final int Widget_AppCompat_RatingBar_Indicator = 2131558744;

        public static final int Widget_AppCompat_RatingBar_Small = 2131558745;

        public static final int Widget_AppCompat_SearchView = 2131558746;

        public static final int Widget_AppCompat_SearchView_ActionBar = 2131558747;

        public static final int Widget_AppCompat_SeekBar = 2131558748;

        public static final int Widget_AppCompat_SeekBar_Discrete = 2131558749;

        public static final int Widget_AppCompat_Spinner = 2131558750;

        public static final int Widget_AppCompat_Spinner_DropDown = 2131558751;

        public static final int Widget_AppCompat_Spinner_DropDown_ActionBar = 2131558752;

        public static final int Widget_AppCompat_Spinner_Underlined = 2131558753;

        public static final int Widget_AppCompat_TextView_SpinnerItem = 2131558754;

        public static final int Widget_AppCompat_Toolbar = 2131558755;

        public static final int Widget_AppCompat_Toolbar_Button_Navigation = 2131558756;

        public static final int Widget_Compat_NotificationActionContainer = 2131558757;

        public static final int Widget_Compat_NotificationActionText = 2131558758;

        /**
         * Holds 2131558759, the highest value in this holder and in all six holders.
         */
        public static final int Widget_Support_CoordinatorLayout = 2131558759;

        static {
            // Assigns the four blank finals AppTheme, MyAlertDialogStyle2, MyTheme and
            // Theme_Dialog, each exactly once, as Java's definite-assignment rule requires.
            // Reading any of them from another class runs this block before the value is returned.
            // Reading only literal style fields never runs it.
            AppTheme = 2131558406;
            MyAlertDialogStyle2 = 2131558565;
            MyTheme = 2131558566;
            Theme_Dialog = 2131558684;
        }

    }

}
