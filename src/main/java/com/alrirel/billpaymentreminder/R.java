package com.alrirel.billpaymentreminder;

public final class R {

    public static final class anim {
        public static final int card_add_animation = 2130771992;
        public static final int due_date_add_animation = 2130771997;
        public static final int due_date_remove_animation = 2130771998;

        private anim() {
        }
    }

    public static final class array {
        public static final int currencies = 2130903040;

        private array() {
        }
    }

    public static final class attr {
        public static final int appInsetForeground = 2130968627;
        public static final int centered = 2130968720;
        public static final int clipPadding = 2130968761;
        public static final int fadeDelay = 2130968987;
        public static final int fadeLength = 2130968988;
        public static final int fades = 2130968989;
        public static final int fillColor = 2130968995;
        public static final int footerColor = 2130969043;
        public static final int footerIndicatorHeight = 2130969044;
        public static final int footerIndicatorStyle = 2130969045;
        public static final int footerIndicatorUnderlinePadding = 2130969046;
        public static final int footerLineHeight = 2130969047;
        public static final int footerPadding = 2130969048;
        public static final int gapWidth = 2130969054;
        public static final int iconTints = 2130969087;
        public static final int linePosition = 2130969214;
        public static final int lineWidth = 2130969216;
        public static final int pageColor = 2130969376;
        public static final int radius = 2130969412;
        public static final int selectedBold = 2130969439;
        public static final int selectedColor = 2130969440;
        public static final int snap = 2130969479;
        public static final int strokeColor = 2130969508;
        public static final int strokeWidth = 2130969509;
        public static final int titlePadding = 2130969646;
        public static final int topPadding = 2130969662;
        public static final int unselectedColor = 2130969687;
        public static final int vpiCirclePageIndicatorStyle = 2130969697;
        public static final int vpiIconPageIndicatorStyle = 2130969698;
        public static final int vpiLinePageIndicatorStyle = 2130969699;
        public static final int vpiTabPageIndicatorStyle = 2130969700;
        public static final int vpiTitlePageIndicatorStyle = 2130969701;
        public static final int vpiUnderlinePageIndicatorStyle = 2130969702;

        private attr() {
        }
    }

    public static final class bool {
        public static final int default_circle_indicator_centered = 2131034114;
        public static final int default_circle_indicator_snap = 2131034115;
        public static final int default_line_indicator_centered = 2131034116;
        public static final int default_title_indicator_selected_bold = 2131034117;
        public static final int default_underline_indicator_fades = 2131034118;

        private bool() {
        }
    }

    public static final class color {
        public static final int amount_green = 2131099675;
        public static final int amount_red = 2131099676;
        public static final int app_io_logo_tint = 2131099679;
        public static final int app_primary_accent = 2131099680;
        public static final int black = 2131099685;
        public static final int body_text_1_inverse = 2131099686;
        public static final int body_text_2_inverse = 2131099687;
        public static final int caldroid_black = 2131099700;
        public static final int caldroid_darker_gray = 2131099701;
        public static final int caldroid_gray = 2131099702;
        public static final int caldroid_holo_blue_dark = 2131099703;
        public static final int caldroid_holo_blue_light = 2131099704;
        public static final int caldroid_lighter_gray = 2131099705;
        public static final int caldroid_sky_blue = 2131099706;
        public static final int caldroid_transparent = 2131099707;
        public static final int caldroid_white = 2131099708;
        public static final int category_icon_selector_background = 2131099713;
        public static final int default_circle_indicator_fill_color = 2131099725;
        public static final int default_circle_indicator_page_color = 2131099726;
        public static final int default_circle_indicator_stroke_color = 2131099727;
        public static final int default_line_indicator_selected_color = 2131099728;
        public static final int default_line_indicator_unselected_color = 2131099729;
        public static final int default_title_indicator_footer_color = 2131099730;
        public static final int default_title_indicator_selected_color = 2131099731;
        public static final int default_title_indicator_text_color = 2131099732;
        public static final int default_underline_indicator_selected_color = 2131099733;
        public static final int label_color = 2131099793;
        public static final int label_dark_color = 2131099794;
        public static final int navdrawer_background = 2131100315;
        public static final int navdrawer_email_color = 2131100316;
        public static final int navdrawer_icon_tint = 2131100317;
        public static final int navdrawer_icon_tint_selected = 2131100318;
        public static final int navdrawer_item_icon = 2131100319;
        public static final int navdrawer_item_title = 2131100320;
        public static final int navdrawer_selected_item_background = 2131100321;
        public static final int navdrawer_text_color = 2131100322;
        public static final int navdrawer_text_color_selected = 2131100323;
        public static final int navdrawer_toggle_icon_color = 2131100324;
        public static final int navigation_drawer_text = 2131100325;
        public static final int navview_menu_item_colors = 2131100326;
        public static final int purple_200 = 2131100338;
        public static final int purple_500 = 2131100339;
        public static final int purple_700 = 2131100340;
        public static final int tab_background = 2131100353;
        public static final int tab_selected_strip = 2131100354;
        public static final int teal_200 = 2131100355;
        public static final int teal_700 = 2131100356;
        public static final int text_on_primary = 2131100357;
        public static final int theme_accent_1 = 2131100358;
        public static final int theme_accent_1_light = 2131100359;
        public static final int theme_primary = 2131100360;
        public static final int theme_primary_dark = 2131100361;
        public static final int theme_primary_light = 2131100362;
        public static final int unselected_tab_on_primary = 2131100365;
        public static final int vpi__background_holo_dark = 2131100366;
        public static final int vpi__background_holo_light = 2131100367;
        public static final int vpi__bright_foreground_disabled_holo_dark = 2131100368;
        public static final int vpi__bright_foreground_disabled_holo_light = 2131100369;
        public static final int vpi__bright_foreground_holo_dark = 2131100370;
        public static final int vpi__bright_foreground_holo_light = 2131100371;
        public static final int vpi__bright_foreground_inverse_holo_dark = 2131100372;
        public static final int vpi__bright_foreground_inverse_holo_light = 2131100373;
        public static final int vpi__dark_theme = 2131100374;
        public static final int vpi__light_theme = 2131100375;
        public static final int white = 2131100376;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int caldroid_week_bottom_margin = 2131165270;
        public static final int category_edit_grid_item_size = 2131165274;
        public static final int category_select_label_width = 2131165275;
        public static final int default_circle_indicator_radius = 2131165285;
        public static final int default_circle_indicator_stroke_width = 2131165286;
        public static final int default_line_indicator_gap_width = 2131165287;
        public static final int default_line_indicator_line_width = 2131165288;
        public static final int default_line_indicator_stroke_width = 2131165289;
        public static final int default_title_indicator_clip_padding = 2131165290;
        public static final int default_title_indicator_footer_indicator_height = 2131165291;
        public static final int default_title_indicator_footer_indicator_underline_padding = 2131165292;
        public static final int default_title_indicator_footer_line_height = 2131165293;
        public static final int default_title_indicator_footer_padding = 2131165294;
        public static final int default_title_indicator_text_size = 2131165295;
        public static final int default_title_indicator_title_padding = 2131165296;
        public static final int default_title_indicator_top_padding = 2131165297;
        public static final int due_date_selector_label_width = 2131165348;
        public static final int fab_margin = 2131165349;
        public static final int label_text_size = 2131165375;
        public static final int navdrawer_chosen_account_height = 2131165902;
        public static final int navdrawer_item_icon_margin_end = 2131165903;
        public static final int navdrawer_item_icon_size = 2131165904;
        public static final int navdrawer_logo_padding_bottom = 2131165905;
        public static final int navdrawer_logo_padding_right = 2131165906;
        public static final int navdrawer_logo_padding_top = 2131165907;
        public static final int navdrawer_profile_image_size = 2131165908;
        public static final int navdrawer_width = 2131165909;
        public static final int navview_account_list_top_padding = 2131165910;
        public static final int navview_between_text_and_account_selector = 2131165911;
        public static final int navview_chosen_account_height = 2131165912;
        public static final int navview_end_padding = 2131165913;
        public static final int navview_header_bottom_padding = 2131165914;
        public static final int navview_menu_item_top_bottom_padding = 2131165915;
        public static final int navview_start_padding = 2131165916;
        public static final int navview_top_padding = 2131165917;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int accomodation = 2131230840;
        public static final int add_amount_button = 2131230841;
        public static final int add_amount_button_normal = 2131230842;
        public static final int add_amount_button_pressed = 2131230843;
        public static final int alarm = 2131230844;
        public static final int alarm_large = 2131230845;
        public static final int alarm_white = 2131230846;
        public static final int analyze = 2131230847;
        public static final int arrow_down = 2131230848;
        public static final int arrow_up = 2131230849;
        public static final int bar = 2131230852;
        public static final int bike = 2131230853;
        public static final int bill_action_button = 2131230854;
        public static final int bill_action_button_normal = 2131230855;
        public static final int bill_action_button_pressed = 2131230856;
        public static final int border = 2131230857;
        public static final int calendar = 2131230866;
        public static final int car = 2131230869;
        public static final int cell_bg = 2131230870;
        public static final int childcare = 2131230871;
        public static final int cinema = 2131230872;
        public static final int city = 2131230873;
        public static final int clock = 2131230874;
        public static final int clothing = 2131230875;
        public static final int credit_card = 2131230895;
        public static final int current_date_cell_border = 2131230896;
        public static final int delete = 2131230897;
        public static final int dialog_button = 2131230903;
        public static final int dialog_button_normal = 2131230904;
        public static final int dialog_button_pressed = 2131230905;
        public static final int disable_cell = 2131230906;
        public static final int drawer_shadow = 2131230907;
        public static final int drawer_shadow_flipped = 2131230908;
        public static final int edit_text_box = 2131230909;
        public static final int education = 2131230910;
        public static final int electricity = 2131230911;
        public static final int erase = 2131230912;
        public static final int flower = 2131230913;
        public static final int food = 2131230914;
        public static final int forgot_password_text_color = 2131230915;
        public static final int fuel = 2131230916;
        public static final int gift = 2131230928;
        public static final int healthcare = 2131230931;
        public static final int hobbies = 2131230932;
        public static final int household = 2131230933;
        public static final int ic_action_done = 2131230934;
        public static final int ic_action_done_white = 2131230935;
        public static final int ic_add_white_24dp = 2131230936;
        public static final int ic_backup_black_24dp = 2131230938;
        public static final int ic_launcher = 2131230942;
        public static final int ic_launcher_background = 2131230943;
        public static final int ic_launcher_foreground = 2131230944;
        public static final int ic_navview_settings = 2131230952;
        public static final int ic_settings_backup_restore_black_24dp = 2131230957;
        public static final int ic_warning_black_24dp = 2131230958;
        public static final int insurance = 2131230959;
        public static final int internet = 2131230960;
        public static final int investment = 2131230961;
        public static final int key = 2131230962;
        public static final int lightbulb = 2131230964;
        public static final int loan = 2131230965;
        public static final int mobile_phone = 2131230987;
        public static final int motorcycle = 2131230988;
        public static final int navdrawer_item_background = 2131231026;
        public static final int other = 2131231040;
        public static final int personal = 2131231041;
        public static final int pets = 2131231042;
        public static final int photo = 2131231043;
        public static final int plane = 2131231044;
        public static final int pressed_background = 2131231045;
        public static final int red_border = 2131231046;
        public static final int red_border_gray_bg = 2131231047;
        public static final int reminder = 2131231048;
        public static final int reminder_blue = 2131231049;
        public static final int rent = 2131231050;
        public static final int repeat = 2131231051;
        public static final int repeat_blue = 2131231052;
        public static final int room = 2131231054;
        public static final int round_button = 2131231055;
        public static final int round_button_normal = 2131231056;
        public static final int round_button_pressed = 2131231057;
        public static final int security = 2131231058;
        public static final int select_item_category_button = 2131231059;
        public static final int select_item_category_button_normal = 2131231060;
        public static final int select_item_category_button_selected = 2131231061;
        public static final int select_item_category_button_textcolor = 2131231062;
        public static final int shopping = 2131231063;
        public static final int sofa = 2131231064;
        public static final int sports = 2131231065;
        public static final int tax = 2131231066;
        public static final int taxi = 2131231067;
        public static final int telephone = 2131231068;
        public static final int television = 2131231069;
        public static final int text_view_highlight_selector = 2131231071;
        public static final int train = 2131231074;
        public static final int transport = 2131231075;
        public static final int truck = 2131231076;
        public static final int undo = 2131231077;
        public static final int utilities = 2131231078;
        public static final int vpi__tab_indicator = 2131231079;
        public static final int vpi__tab_selected_focused_holo = 2131231080;
        public static final int vpi__tab_selected_holo = 2131231081;
        public static final int vpi__tab_selected_pressed_holo = 2131231082;
        public static final int vpi__tab_unselected_focused_holo = 2131231083;
        public static final int vpi__tab_unselected_holo = 2131231084;
        public static final int vpi__tab_unselected_pressed_holo = 2131231085;
        public static final int water_bill = 2131231086;
        public static final int work = 2131231087;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_add = 2131296305;
        public static final int action_add_next = 2131296306;
        public static final int action_analyze = 2131296307;
        public static final int action_done = 2131296318;
        public static final int action_export = 2131296319;
        public static final int action_import = 2131296321;
        public static final int action_item_due_date = 2131296322;
        public static final int action_settings = 2131296328;
        public static final int addAmountButton0 = 2131296333;
        public static final int addAmountButton1 = 2131296334;
        public static final int addAmountButton2 = 2131296335;
        public static final int addAmountButton3 = 2131296336;
        public static final int addAmountButton4 = 2131296337;
        public static final int addAmountButton5 = 2131296338;
        public static final int addAmountButton6 = 2131296339;
        public static final int addAmountButton7 = 2131296340;
        public static final int addAmountButton8 = 2131296341;
        public static final int addAmountButton9 = 2131296342;
        public static final int addAmountButtonDot = 2131296343;
        public static final int addAmountButtonErase = 2131296344;
        public static final int addAmountButtonResult = 2131296345;
        public static final int addButton = 2131296346;
        public static final int addItemPager = 2131296347;
        public static final int alarmTime = 2131296350;
        public static final int alarmTimeContainer = 2131296351;
        public static final int alarmTimeLabel = 2131296352;
        public static final int amountText = 2131296357;
        public static final int billCountLabel = 2131296371;
        public static final int billGraphScrollView = 2131296372;
        public static final int bottom = 2131296374;
        public static final int calendar = 2131296391;
        public static final int calendar_date_card = 2131296392;
        public static final int calendar_date_layout = 2131296393;
        public static final int calendar_day = 2131296394;
        public static final int calendar_month = 2131296397;
        public static final int cardsview = 2131296404;
        public static final int categoryCardsView = 2131296405;
        public static final int categoryGraphContainer = 2131296406;
        public static final int categoryIcon = 2131296407;
        public static final int categoryName = 2131296408;
        public static final int categorySummaryCardsView = 2131296409;
        public static final int category_icon = 2131296410;
        public static final int category_image = 2131296411;
        public static final int category_sum_amount = 2131296412;
        public static final int category_text = 2131296413;
        public static final int chosen_account_content_view = 2131296423;
        public static final int chosen_account_view = 2131296424;
        public static final int continueWithoutRegistrationButton = 2131296440;
        public static final int datePickerCancel = 2131296453;
        public static final int datePickerOK = 2131296454;
        public static final int date_picker_calendar = 2131296456;
        public static final int deleteButton = 2131296461;
        public static final int divideButton = 2131296476;
        public static final int drawer_layout = 2131296483;
        public static final int email = 2131296491;
        public static final int email_login_form = 2131296495;
        public static final int forgotPasswordText = 2131296522;
        public static final int gridView = 2131296532;
        public static final int icon = 2131296544;
        public static final int itemTypePager = 2131296558;
        public static final int item_card_amount = 2131296559;
        public static final int item_card_category = 2131296560;
        public static final int item_card_due_date = 2131296561;
        public static final int item_card_payee = 2131296562;
        public static final int item_card_repeat_icon = 2131296563;
        public static final int item_category_tag = 2131296564;
        public static final int item_list = 2131296565;
        public static final int lineChart = 2131296576;
        public static final int login = 2131296581;
        public static final int loginButton = 2131296582;
        public static final int login_form = 2131296583;
        public static final int login_progress = 2131296584;
        public static final int main_content = 2131296587;
        public static final int menuPeriod = 2131296614;
        public static final int menuPeriodType = 2131296615;
        public static final int monthSpinner = 2131296619;
        public static final int moveDownButton = 2131296628;
        public static final int moveUpButton = 2131296629;
        public static final int multiplyButton = 2131296654;
        public static final int navdrawer = 2131296657;
        public static final int navdrawer_items_list = 2131296658;
        public static final int navview_account_selected_layout = 2131296666;
        public static final int navview_account_selector = 2131296667;
        public static final int navview_account_text = 2131296668;
        public static final int navview_main_header_view = 2131296669;
        public static final int none = 2131296672;
        public static final int noteLabel = 2131296674;
        public static final int noteLayout = 2131296675;
        public static final int noteText = 2131296676;
        public static final int number_of_bills = 2131296680;
        public static final int pageIndicator = 2131296686;
        public static final int pager = 2131296687;
        public static final int password = 2131296693;
        public static final int payeeLabel = 2131296698;
        public static final int payeeLayout = 2131296699;
        public static final int payeeText = 2131296700;
        public static final int pieChart = 2131296706;
        public static final int profile_cover_image = 2131296711;
        public static final int profile_cover_image_placeholder = 2131296712;
        public static final int reminder_spinner = 2131296718;
        public static final int reminder_text = 2131296719;
        public static final int repeat_spinner = 2131296720;
        public static final int repeat_text = 2131296721;
        public static final int select_category1 = 2131296766;
        public static final int select_category2 = 2131296767;
        public static final int select_category3 = 2131296768;
        public static final int select_category4 = 2131296769;
        public static final int select_category5 = 2131296770;
        public static final int select_category6 = 2131296771;
        public static final int select_category7 = 2131296772;
        public static final int select_category8 = 2131296773;
        public static final int select_category9 = 2131296774;
        public static final int settingsPlaceholder = 2131296780;
        public static final int signUpButton = 2131296785;
        public static final int subtractButton = 2131296816;
        public static final int summaryContainer = 2131296817;
        public static final int tabLayout = 2131296819;
        public static final int textViewBillCount = 2131296841;
        public static final int textViewTotalAmount = 2131296842;
        public static final int title = 2131296854;
        public static final int toolbar = 2131296858;
        public static final int toolbar_actionbar = 2131296859;
        public static final int top = 2131296860;
        public static final int top_layout = 2131296862;
        public static final int totalAmountLabel = 2131296865;
        public static final int totalTextLabel = 2131296866;
        public static final int triangle = 2131296875;
        public static final int underline = 2131296878;
        public static final int upgradeToProLayout = 2131296884;
        public static final int userEmailTextView = 2131296886;
        public static final int view_item_alarm_time = 2131296887;
        public static final int view_item_alarm_time_container = 2131296888;
        public static final int view_item_amount = 2131296889;
        public static final int view_item_category = 2131296890;
        public static final int view_item_delete = 2131296891;
        public static final int view_item_due_date = 2131296892;
        public static final int view_item_edit = 2131296893;
        public static final int view_item_mark_as_paid = 2131296894;
        public static final int view_item_notes = 2131296895;
        public static final int view_item_payee = 2131296896;
        public static final int view_item_reminder = 2131296897;
        public static final int view_item_repeat = 2131296898;

        private id() {
        }
    }

    public static final class integer {
        public static final int default_circle_indicator_orientation = 2131361798;
        public static final int default_title_indicator_footer_indicator_style = 2131361799;
        public static final int default_title_indicator_line_position = 2131361800;
        public static final int default_underline_indicator_fade_delay = 2131361801;
        public static final int default_underline_indicator_fade_length = 2131361802;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_add_item = 2131492892;
        public static final int activity_bill_category_graph = 2131492893;
        public static final int activity_bill_graph = 2131492894;
        public static final int activity_category_manage = 2131492895;
        public static final int activity_create_category = 2131492896;
        public static final int activity_login = 2131492897;
        public static final int activity_main = 2131492898;
        public static final int activity_pre_login = 2131492899;
        public static final int activity_settings = 2131492900;
        public static final int activity_view_item = 2131492901;
        public static final int add_amount = 2131492902;
        public static final int add_due_date = 2131492903;
        public static final int calendar_date = 2131492906;
        public static final int category_card = 2131492909;
        public static final int content_category_manage = 2131492910;
        public static final int date_picker_dialog = 2131492913;
        public static final int item_card = 2131492955;
        public static final int item_category = 2131492956;
        public static final int item_category_icon = 2131492957;
        public static final int item_category_page = 2131492958;
        public static final int item_category_selector = 2131492959;
        public static final int item_category_summary = 2131492960;
        public static final int item_list = 2131492961;
        public static final int navdrawer = 2131493013;
        public static final int navdrawer_item = 2131493014;
        public static final int navdrawer_item_view = 2131493015;
        public static final int navdrawer_separator = 2131493016;
        public static final int navview_header_view = 2131493017;
        public static final int period_selector_dropdown = 2131493034;
        public static final int settings_spinner_layout = 2131493038;
        public static final int spinner_dropdown_item = 2131493039;
        public static final int spinner_layout = 2131493040;

        private layout() {
        }
    }

    public static final class menu {
        public static final int add_item = 2131623936;
        public static final int create_category = 2131623937;
        public static final int due_date_selector = 2131623938;
        public static final int main = 2131623939;
        public static final int menu_bill_category_graph = 2131623940;
        public static final int menu_bill_graph = 2131623941;
        public static final int settings = 2131623942;
        public static final int view_item = 2131623943;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_analyze = 2131886107;
        public static final int action_export = 2131886108;
        public static final int action_export_key = 2131886109;
        public static final int action_import = 2131886110;
        public static final int action_import_key = 2131886111;
        public static final int action_login = 2131886112;
        public static final int action_settings = 2131886113;
        public static final int action_share_log = 2131886114;
        public static final int action_share_log_key = 2131886115;
        public static final int action_sign_up = 2131886116;
        public static final int add_amount_bill_amount = 2131886117;
        public static final int add_bills_instruction = 2131886118;
        public static final int add_due_date_alarm_time = 2131886119;
        public static final int add_due_date_due_date = 2131886120;
        public static final int add_due_date_reminder = 2131886121;
        public static final int add_due_date_repetition = 2131886122;
        public static final int add_item_add = 2131886123;
        public static final int add_symbol = 2131886124;
        public static final int amount_too_large = 2131886125;
        public static final int app_name = 2131886129;
        public static final int are_you_sure_delete_bill = 2131886131;
        public static final int bill = 2131886132;
        public static final int bill_amount = 2131886133;
        public static final int bill_deleted = 2131886134;
        public static final int bill_graph_menu_period = 2131886135;
        public static final int bill_graph_menu_period_type = 2131886136;
        public static final int bill_marked_as_not_paid = 2131886137;
        public static final int bill_marked_paid = 2131886138;
        public static final int bill_successfully_updated = 2131886139;
        public static final int bills = 2131886140;
        public static final int bills_restored = 2131886141;
        public static final int cannot_find_database_file = 2131886148;
        public static final int cannot_find_storage_directory = 2131886149;
        public static final int cannot_find_storage_directory_path = 2131886150;
        public static final int cant_delete_category = 2131886151;
        public static final int category = 2131886152;
        public static final int category_name = 2131886153;
        public static final int category_selector_image = 2131886154;
        public static final int category_selector_notes = 2131886155;
        public static final int category_selector_payee = 2131886156;
        public static final int caution = 2131886157;
        public static final int close = 2131886162;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886163;
        public static final int confirm_category_delete = 2131886182;
        public static final int continue_without_login_title = 2131886183;
        public static final int create_category_add = 2131886185;
        public static final int date_picker_cancel = 2131886186;
        public static final int date_picker_ok = 2131886187;
        public static final int days = 2131886188;
        public static final int days_ago = 2131886189;
        public static final int default_web_client_id = 2131886190;
        public static final int delete_bills_first = 2131886191;
        public static final int delete_bll_title = 2131886192;
        public static final int delete_category_confirm_question = 2131886193;
        public static final int divide_symbol = 2131886194;
        public static final int due_date_selector_done = 2131886195;
        public static final int due_in = 2131886196;
        public static final int due_today = 2131886197;
        public static final int due_tomorrow = 2131886198;
        public static final int email_password = 2131886199;
        public static final int error_enter_email = 2131886201;
        public static final int error_enter_password = 2131886202;
        public static final int error_incorrect_password = 2131886204;
        public static final int error_invalid_email = 2131886205;
        public static final int error_invalid_password = 2131886206;
        public static final int error_occurred_while_exporting = 2131886207;
        public static final int export_database_failed_unexpected_error = 2131886208;
        public static final int export_successful = 2131886209;
        public static final int failed_to_share_exported_file = 2131886215;
        public static final int file_saved_to = 2131886219;
        public static final int forgot_password = 2131886221;
        public static final int gcm_defaultSenderId = 2131886315;
        public static final int google_api_key = 2131886316;
        public static final int google_app_id = 2131886317;
        public static final int google_crash_reporting_api_key = 2131886318;
        public static final int google_storage_bucket = 2131886319;
        public static final int log_in_description = 2131886323;
        public static final int login = 2131886324;
        public static final int main_activity_ad = 2131886336;
        public static final int month = 2131886359;
        public static final int multiply_symbol = 2131886422;
        public static final int n_days_overdue = 2131886423;
        public static final int navdrawer_item_analyze = 2131886424;
        public static final int navdrawer_item_bills = 2131886425;
        public static final int navdrawer_item_calendar = 2131886426;
        public static final int navdrawer_item_export = 2131886427;
        public static final int navdrawer_item_import = 2131886428;
        public static final int navdrawer_item_settings = 2131886429;
        public static final int navdrawer_title = 2131886430;
        public static final int navdrawer_upgrade_to_pro = 2131886431;
        public static final int navdrawer_upgrade_to_pro_description = 2131886432;
        public static final int no = 2131886433;
        public static final int no_overdue_bills = 2131886434;
        public static final int no_paid_bills = 2131886435;
        public static final int no_upcoming_bills = 2131886436;
        public static final int notification_mark_paid = 2131886437;
        public static final int notification_remind_again = 2131886438;
        public static final int one_day_overdue = 2131886439;
        public static final int paid = 2131886440;
        public static final int paid_on = 2131886441;
        public static final int paid_today = 2131886442;
        public static final int paid_yesterday = 2131886443;
        public static final int please_wait = 2131886449;
        public static final int pref_category_about = 2131886450;
        public static final int pref_category_backup_restore = 2131886451;
        public static final int pref_category_general = 2131886452;
        public static final int pref_key_allow_future_paid_dates = 2131886453;
        public static final int pref_key_device_id = 2131886454;
        public static final int pref_key_is_pro = 2131886455;
        public static final int pref_key_last_sync_time = 2131886456;
        public static final int pref_key_readable_device_id = 2131886457;
        public static final int pref_key_user_password = 2131886458;
        public static final int pref_summary_allow_future_paid_dates = 2131886459;
        public static final int pref_summary_manage_bill_category_list = 2131886460;
        public static final int pref_title_alarm_time = 2131886461;
        public static final int pref_title_allow_future_paid_dates = 2131886462;
        public static final int pref_title_categories = 2131886463;
        public static final int pref_title_contact_developer = 2131886464;
        public static final int pref_title_currency = 2131886465;
        public static final int pref_title_rate_app = 2131886466;
        public static final int proceed_without_login_confirmation = 2131886467;
        public static final int proceed_without_registration = 2131886468;
        public static final int project_id = 2131886469;
        public static final int prompt_email = 2131886470;
        public static final int prompt_password = 2131886471;
        public static final int reminder_1_day_before_due = 2131886472;
        public static final int reminder_1_week_before_due = 2131886473;
        public static final int reminder_2_days_before_due = 2131886474;
        public static final int reminder_2_weeks_before_due = 2131886475;
        public static final int reminder_3_days_before_due = 2131886476;
        public static final int reminder_4_days_before_due = 2131886477;
        public static final int reminder_5_days_before_due = 2131886478;
        public static final int reminder_no_reminder = 2131886479;
        public static final int reminder_on_due_date = 2131886480;
        public static final int reminder_on_given_time = 2131886481;
        public static final int reminder_set_at = 2131886482;
        public static final int repetition_every_day = 2131886483;
        public static final int repetition_every_fortnight = 2131886484;
        public static final int repetition_every_four_weeks = 2131886485;
        public static final int repetition_every_month = 2131886486;
        public static final int repetition_every_quarter = 2131886487;
        public static final int repetition_every_six_months = 2131886488;
        public static final int repetition_every_two_months = 2131886489;
        public static final int repetition_every_week = 2131886490;
        public static final int repetition_every_year = 2131886491;
        public static final int repetition_never = 2131886492;
        public static final int restore_confirmation = 2131886493;
        public static final int restore_failed_file_cannot_be_opened = 2131886494;
        public static final int restore_failed_file_corrupted = 2131886495;
        public static final int select_a_category = 2131886500;
        public static final int select_a_time_in_future = 2131886501;
        public static final int select_due_date = 2131886502;
        public static final int select_payment_date = 2131886503;
        public static final int settings_key_alarm_time = 2131886504;
        public static final int settings_key_currency_code = 2131886505;
        public static final int settings_key_first_time_navigation_drawer_shown = 2131886506;
        public static final int share = 2131886507;
        public static final int sign_up = 2131886510;
        public static final int something_is_not_right_try_again_later = 2131886511;
        public static final int subtract_symbol = 2131886513;
        public static final int summary_text_total_overdue = 2131886514;
        public static final int summary_text_total_paid = 2131886515;
        public static final int summary_text_total_payable = 2131886516;
        public static final int tab_text_overdue = 2131886517;
        public static final int tab_text_paid = 2131886518;
        public static final int tab_text_pending = 2131886519;
        public static final int title_activity_add_item = 2131886520;
        public static final int title_activity_bill_category_graph = 2131886521;
        public static final int title_activity_bill_graph = 2131886522;
        public static final int title_activity_cagegory_manage = 2131886523;
        public static final int title_activity_create_category = 2131886524;
        public static final int title_activity_email_password = 2131886525;
        public static final int title_activity_login = 2131886526;
        public static final int title_activity_settings = 2131886527;
        public static final int title_activity_view_item = 2131886528;
        public static final int total_bills = 2131886529;
        public static final int unable_to_save_backup_file_in_storage = 2131886530;
        public static final int upgrade_to_pro = 2131886531;
        public static final int view_item_alarm_time = 2131886532;
        public static final int view_item_delete = 2131886533;
        public static final int view_item_edit = 2131886534;
        public static final int view_item_mark_paid = 2131886535;
        public static final int view_item_mark_unpaid = 2131886536;
        public static final int view_item_notes = 2131886537;
        public static final int view_item_reminder = 2131886538;
        public static final int view_item_repeat = 2131886539;
        public static final int year = 2131886540;
        public static final int yes = 2131886541;

        private string() {
        }
    }

    public static final class style {
        public static final int AddAmountButton = 2131951616;
        public static final int AppTheme = 2131951627;
        public static final int BaseTheme = 2131951900;
        public static final int CardText = 2131951901;
        public static final int CardTitle = 2131951902;
        public static final int CustomActionBarTheme = 2131951906;
        public static final int CustomDialog = 2131951907;
        public static final int DrawerArrowStyle = 2131951908;
        public static final int LoginActionBar = 2131951961;
        public static final int LoginText = 2131951962;
        public static final int LoginTheme = 2131951963;
        public static final int MyActionBar = 2131951984;
        public static final int MyActionBarTabText = 2131951985;
        public static final int MyActionBarTitleText = 2131951986;
        public static final int MyActionMenuTextAppearance = 2131951987;
        public static final int SelectItemCategoryButton = 2131952019;
        public static final int TabTextAppearance = 2131952073;
        public static final int TextAppearance_Body2 = 2131952122;
        public static final int TextAppearance_TabPageIndicator = 2131952197;
        public static final int Theme_BillPaymentReminder = 2131952223;
        public static final int Theme_PageIndicatorDefaults = 2131952305;
        public static final int Widget = 2131952418;
        public static final int Widget_IconPageIndicator = 2131952505;
        public static final int Widget_TabPageIndicator = 2131952792;
        public static final int label = 2131952793;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CirclePageIndicator = {16842948, 16842964, com.alrirel.billpaymentreminder.R.attr.centered, com.alrirel.billpaymentreminder.R.attr.fillColor, com.alrirel.billpaymentreminder.R.attr.pageColor, com.alrirel.billpaymentreminder.R.attr.radius, com.alrirel.billpaymentreminder.R.attr.snap, com.alrirel.billpaymentreminder.R.attr.strokeColor, com.alrirel.billpaymentreminder.R.attr.strokeWidth};
        public static final int CirclePageIndicator_android_background = 1;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 3;
        public static final int CirclePageIndicator_pageColor = 4;
        public static final int CirclePageIndicator_radius = 5;
        public static final int CirclePageIndicator_snap = 6;
        public static final int CirclePageIndicator_strokeColor = 7;
        public static final int CirclePageIndicator_strokeWidth = 8;
        public static final int[] ForegroundView = {16843017, 16843264};
        public static final int ForegroundView_android_foreground = 0;
        public static final int ForegroundView_android_foregroundGravity = 1;
        public static final int[] LinePageIndicator = {16842964, com.alrirel.billpaymentreminder.R.attr.centered, com.alrirel.billpaymentreminder.R.attr.gapWidth, com.alrirel.billpaymentreminder.R.attr.lineWidth, com.alrirel.billpaymentreminder.R.attr.selectedColor, com.alrirel.billpaymentreminder.R.attr.strokeWidth, com.alrirel.billpaymentreminder.R.attr.unselectedColor};
        public static final int LinePageIndicator_android_background = 0;
        public static final int LinePageIndicator_centered = 1;
        public static final int LinePageIndicator_gapWidth = 2;
        public static final int LinePageIndicator_lineWidth = 3;
        public static final int LinePageIndicator_selectedColor = 4;
        public static final int LinePageIndicator_strokeWidth = 5;
        public static final int LinePageIndicator_unselectedColor = 6;
        public static final int[] NavDrawerItemView = {com.alrirel.billpaymentreminder.R.attr.iconTints};
        public static final int NavDrawerItemView_iconTints = 0;
        public static final int[] ScrimInsetsView = {com.alrirel.billpaymentreminder.R.attr.appInsetForeground};
        public static final int ScrimInsetsView_appInsetForeground = 0;
        public static final int[] TitlePageIndicator = {16842901, 16842904, 16842964, com.alrirel.billpaymentreminder.R.attr.clipPadding, com.alrirel.billpaymentreminder.R.attr.footerColor, com.alrirel.billpaymentreminder.R.attr.footerIndicatorHeight, com.alrirel.billpaymentreminder.R.attr.footerIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.footerIndicatorUnderlinePadding, com.alrirel.billpaymentreminder.R.attr.footerLineHeight, com.alrirel.billpaymentreminder.R.attr.footerPadding, com.alrirel.billpaymentreminder.R.attr.linePosition, com.alrirel.billpaymentreminder.R.attr.selectedBold, com.alrirel.billpaymentreminder.R.attr.selectedColor, com.alrirel.billpaymentreminder.R.attr.titlePadding, com.alrirel.billpaymentreminder.R.attr.topPadding};
        public static final int TitlePageIndicator_android_background = 2;
        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_clipPadding = 3;
        public static final int TitlePageIndicator_footerColor = 4;
        public static final int TitlePageIndicator_footerIndicatorHeight = 5;
        public static final int TitlePageIndicator_footerIndicatorStyle = 6;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
        public static final int TitlePageIndicator_footerLineHeight = 8;
        public static final int TitlePageIndicator_footerPadding = 9;
        public static final int TitlePageIndicator_linePosition = 10;
        public static final int TitlePageIndicator_selectedBold = 11;
        public static final int TitlePageIndicator_selectedColor = 12;
        public static final int TitlePageIndicator_titlePadding = 13;
        public static final int TitlePageIndicator_topPadding = 14;
        public static final int[] UnderlinePageIndicator = {16842964, com.alrirel.billpaymentreminder.R.attr.fadeDelay, com.alrirel.billpaymentreminder.R.attr.fadeLength, com.alrirel.billpaymentreminder.R.attr.fades, com.alrirel.billpaymentreminder.R.attr.selectedColor};
        public static final int UnderlinePageIndicator_android_background = 0;
        public static final int UnderlinePageIndicator_fadeDelay = 1;
        public static final int UnderlinePageIndicator_fadeLength = 2;
        public static final int UnderlinePageIndicator_fades = 3;
        public static final int UnderlinePageIndicator_selectedColor = 4;
        public static final int[] ViewPagerIndicator = {com.alrirel.billpaymentreminder.R.attr.vpiCirclePageIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.vpiIconPageIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.vpiLinePageIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.vpiTabPageIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.vpiTitlePageIndicatorStyle, com.alrirel.billpaymentreminder.R.attr.vpiUnderlinePageIndicatorStyle};
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int backupscheme = 2132082689;
        public static final int data_extraction_rules = 2132082691;
        public static final int preferences = 2132082693;

        private xml() {
        }
    }

    private R() {
    }
}
