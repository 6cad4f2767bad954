/*
 * Holds integer identifiers for layout resources in the same two forms as the drawable IDs: inline
 * compile-time constants, and blank finals set once in a static initializer. Values rise in
 * declaration order from 2131492864 to 2131492956, with a few gaps.
 */
package app.resources;

public final class LayoutIds {

    /**
     * This is set in the static block to 2131492864, the lowest value here. As a blank final it
     * cannot be a switch case label, unlike inline fields such as abc_action_bar_up_container.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131492865;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131492868;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131492870;
    public static final int abc_activity_chooser_view_list_item = 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material = 2131492873;
    public static final int abc_alert_dialog_title_material = 2131492874;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131492884;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131492890;
    public static final int abc_tooltip;
    /**
     * 2131492892 is skipped just before this value, and the next field jumps from 2131492893 to
     * 2131492946.
     */
    public static final int custom_dialog = 2131492893;
    public static final int notification_action = 2131492946;
    public static final int notification_action_tombstone = 2131492947;
    public static final int notification_template_custom_big = 2131492948;
    public static final int notification_template_icon_group = 2131492949;
    public static final int notification_template_part_chronometer = 2131492950;
    public static final int notification_template_part_time = 2131492951;
    public static final int select_dialog_item_material = 2131492952;
    public static final int select_dialog_multichoice_material = 2131492953;
    public static final int select_dialog_singlechoice_material = 2131492954;
    /**
     * This is the highest value here, 2131492956, and it is assigned in the static block.
     * 2131492955, between it and select_dialog_singlechoice_material, is used by no field.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // This block runs once, at class initialization. It holds exactly one assignment for each
        // of the twenty blank finals above, and leaving any of them out leaves a field unassigned,
        // which is a compile error.
        abc_action_bar_title_item = 2131492864;
        abc_action_menu_item_layout = 2131492866;
        abc_action_menu_layout = 2131492867;
        abc_action_mode_close_item_material = 2131492869;
        abc_cascading_menu_item_layout = 2131492875;
        abc_dialog_title_material = 2131492876;
        abc_expanded_menu_layout = 2131492877;
        abc_list_menu_item_checkbox = 2131492878;
        abc_list_menu_item_icon = 2131492879;
        abc_list_menu_item_layout = 2131492880;
        abc_list_menu_item_radio = 2131492881;
        abc_popup_menu_header_item_layout = 2131492882;
        abc_popup_menu_item_layout = 2131492883;
        abc_screen_simple = 2131492885;
        abc_screen_simple_overlay_action_mode = 2131492886;
        abc_screen_toolbar = 2131492887;
        abc_search_dropdown_item_icons_2line = 2131492888;
        abc_search_view = 2131492889;
        abc_tooltip = 2131492891;
        support_simple_spinner_dropdown_item = 2131492956;
    }
}
