package com.app.llavedigital;

public final class R {

    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int operation_modes = 2130903040;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_dashboard_black_24dp = 2131230911;
        public static int ic_home_black_24dp = 2131230914;
        public static int ic_launcher_background = 2131230916;
        public static int ic_launcher_foreground = 2131230917;
        public static int ic_notifications_black_24dp = 2131230929;

        public static int ic_save = 2131230934;

        public static int logo_background = 2131230939;
        public static int brand_splash = 2131230845;
        public static int home_avatar_background = 2131230884;
        public static int home_data_background = 2131230885;
        public static int home_ic_location = 2131230886;
        public static int home_ic_person = 2131230887;
        public static int home_ic_settings = 2131230888;
        public static int home_ic_terminal = 2131230889;
        public static int home_logs_sheet = 2131230890;
        public static int home_map_background = 2131230891;
        public static int home_mode_activity = 2131230892;
        public static int home_mode_checked = 2131230893;
        public static int home_mode_lock = 2131230894;
        public static int home_mode_unchecked = 2131230895;
        public static int home_spinner_background = 2131230896;
        public static int home_zone_background = 2131230897;
        public static int vision_auth_background = 2131231022;
        public static int vision_auth_button = 2131231023;
        public static int vision_auth_card = 2131231024;
        public static int vision_auth_lock = 2131231025;
        public static int vision_auth_logo = 2131231026;
        public static int vision_auth_user = 2131231027;
        public static int ic_bluetooth = 2131230900;
        public static int ic_bluetooth_search = 2131230901;
        public static int ic_close_white = 2131230910;
        public static int ic_lock_closed = 2131230918;
        public static int ic_lock_open = 2131230919;
        public static int ic_play = 2131230932;
        public static int ic_logout = 2131230920;
        public static int ic_alert_rounded = 2131230898;
        public static int spinner_background = 2131231017;
        public static int spinner_item_selector = 2131231018;
        public static int ks_logo = 2131230937;
        public static int ks_logof = 2131230938;
        public static int keysecure_logo = 2131230936;
        public static int ic_reboot = 2131230933;
        public static int bg_circle_close = 2131230842;
        public static int bg_gradient_keysecure = 2131230843;
        public static int bg_gradient_oiion = 2131230844;
        public static int circle_blue = 2131230854;
        public static int circle_gray = 2131230855;
        public static int circle_green = 2131230856;
        public static int gradient_background = 2131230883;
        public static int logoio4 = 2131230941;
        public static int logooi = 2131230942;
        public static int logooii = 2131230943;
        public static int logo_rounded = 2131230940;
        public static int ic_oi_background = 2131230931;
        public static int ic_oi2_background = 2131230930;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_App_Spinner = 2131952444;
        public static int SpinnerPopupTheme = 2131952065;
        public static int DialogButtonStyle = 2131951912;
        public static int CustomAlertDialogTheme = 2131951910;
        public static int AlertDialogTheme = 2131951618;
        public static int Theme_Portada = 2131952323;
        public static int Theme_LlaveDigital = 2131952244;
        public static int Theme_LlaveDigital_NoActionBar = 2131952245;
    }

    public static final class string {
        private string() {
        }

        public static int title_home = 2131886356;
        public static int title_dashboard = 2131886355;
        public static int title_notifications = 2131886358;
        public static int title_logout = 2131886357;
        public static int title_activity_home = 2131886354;
        public static int google_maps_key = 2131886158;
        public static int brand_name = 2131886117;
        public static int base_url = 2131886111;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_home = 2131492894;
        public static int fragment_home = 2131492918;
        public static int fragment_dashboard = 2131492917;
        public static int fragment_notifications = 2131492919;
        public static int abrir_chapa = 2131492892;
        public static int estatus = 2131492916;
        public static int configuracion = 2131492899;
        public static int activity_mock_location = 2131492895;
        public static int layout_alert = 2131492924;
        public static int portada_oiion = 2131492988;
        public static int login_oiion = 2131492927;
        public static int change_password_oiion = 2131492898;
        public static int portada_keysecure = 2131492987;
        public static int login_keysecure = 2131492926;
        public static int change_password_keysecure = 2131492897;
        public static int activity_device_list = 2131492893;
        public static int bluetooth_brand_header = 2131492896;
        public static int home_brand_header = 2131492921;
        public static int home_activity_logs = 2131492920;
        public static int list_item_device = 2131492925;
        public static int spinner_item = 2131492993;
        public static int spinner_dropdown_item = 2131492992;
    }

    public static final class id {
        private id() {
        }

        public static int container_interfaces = 2131296419;
        public static int drawer_layout = 2131296462;
        public static int mobile_navigation = 2131296608;
        public static int navigation_home = 2131296657;
        public static int navigation_dashboard = 2131296655;
        public static int navigation_logout = 2131296658;
        public static int navigation_logs = 2131296659;
        public static int navigation_notifications = 2131296661;
        public static int bottom_navigation = 2131296365;
        public static int toolbar = 2131296848;
        public static int text_home = 2131296828;
        public static int text_dashboard = 2131296827;
        public static int text_notifications = 2131296832;
        public static int layoutConfiguracion = 2131296554;
        public static int layoutAbrirChapa = 2131296553;
        public static int layoutEstatus = 2131296555;
        public static int operationModeSelector = 2131296694;
        public static int linearLayoutSpinnerContainer = 2131296563;
        public static int btnSaveConfig = 2131296380;
        public static int main = 2131296578;
        public static int map = 2131296579;
        public static int chkGPS = 2131296404;
        public static int btnPositive = 2131296378;
        public static int tvVersionTitle = 2131296889;
        public static int btnNegative = 2131296376;
        public static int tvEstadoChapa = 2131296871;
        public static int tvEstadoOutGps = 2131296872;
        public static int tvIgn = 2131296877;
        public static int tvSensorChapa = 2131296883;
        public static int tvParoMGps = 2131296880;
        public static int tvGpsConfirmacion = 2131296875;
        public static int inputLayoutDeviceName = 2131296541;
        public static int etDeviceName = 2131296482;
        public static int radioGroupVersion = 2131296719;
        public static int radioV3 = 2131296720;
        public static int radioV4 = 2131296721;
        public static int radioV4Mini = 2131296722;
        public static int radioV4Sensor = 2131296723;
        public static int btnScan = 2131296381;
        public static int progressBar = 2131296715;
        public static int tvBluetoothStatus = 2131296867;
        public static int tvFieldTitle = 2131296873;
        public static int listViewDevices = 2131296565;
        public static int alertCard = 2131296332;
        public static int alertAccent = 2131296331;
        public static int ivAlertIcon = 2131296548;
        public static int tvAlertTitle = 2131296865;
        public static int tvAlertMessage = 2131296864;
        public static int tvAlertType = 2131296866;
        public static int btnCloseAlert = 2131296371;
        public static int alertDivider = 2131296333;
        public static int etEmail = 2131296483;
        public static int tilPassword = 2131296842;
        public static int etPassword = 2131296485;
        public static int btnLogin = 2131296375;
        public static int tilNewPassword = 2131296841;
        public static int etNewPassword = 2131296484;
        public static int tilConfirmPassword = 2131296839;
        public static int etConfirmPassword = 2131296481;
        public static int btnChangePassword = 2131296370;
        public static int btnConnectBluetooth = 2131296374;
        public static int buttonContainer = 2131296382;
        public static int contentContainer = 2131296421;
        public static int openLockContainer = 2131296676;
        public static int btnOpenLock = 2131296377;
        public static int statusContainer = 2131296797;
        public static int modeConfig = 2131296609;
        public static int modeConfigIndicator = 2131296610;
        public static int modeOpen = 2131296611;
        public static int modeOpenIndicator = 2131296612;
        public static int modeStatus = 2131296613;
        public static int modeStatusIndicator = 2131296614;
        public static int btnCloseLock = 2131296372;
        public static int btnComenzar = 2131296373;
        public static int btnRestartLock = 2131296379;
        public static int tvUserName = 2131296888;
        public static int tvUserEmail = 2131296887;
        public static int logoImageView = 2131296569;
        public static int imageViewLogo = 2131296536;
        public static int loginBrand = 2131296568;
        public static int background = 2131296356;
        public static int cardLogin = 2131296389;
        public static int tilEmail = 2131296840;

        public static int sensorChapaContainer = 2131296760;
        public static int estadoChapaContainer = 2131296479;
        public static int estadoOutGpsContainer = 2131296480;
        public static int gpsConfirmacionContainer = 2131296510;
        public static int ignContainer = 2131296532;
        public static int paroMGpsContainer = 2131296704;

        public static int viewBluetoothStatus = 2131296898;
        public static int tvScanning = 2131296882;
        public static int tvWarning = 2131296890;
        public static int tvDeviceName = 2131296870;
        public static int tvDeviceAddress = 2131296869;
        public static int tvTitle = 2131296886;
        public static int tvSubtitle = 2131296884;
        public static int tvSystemDataTitle = 2131296885;
        public static int tvLockStatus = 2131296878;
        public static int logsCount = 2131296573;
        public static int logsScroll = 2131296574;
        public static int logsText = 2131296575;
        public static int logsClear = 2131296570;
        public static int logsClose = 2131296571;
        public static int logsCloseBottom = 2131296572;
        public static int tvDebugCounter = 2131296868;
        public static int tvGeofenceWarning = 2131296874;
        public static int tvGpsSpoofingWarning = 2131296876;
        public static int cardChangePassword = 2131296387;
        public static int cardOperationMode = 2131296392;
        public static int cardMap = 2131296390;
        public static int cardOpenLock = 2131296391;
        public static int cardDeviceInfo = 2131296388;
        public static int tvPasswordMinLength = 2131296881;
        public static int tvOpenLockStatus = 2131296879;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_oi = 2131689472;
        public static int ic_oi2 = 2131689473;
        public static int ic_oi2_foreground = 2131689474;
        public static int ic_oi2_round = 2131689475;
        public static int ic_oi4 = 2131689476;
        public static int ic_oi4_foreground = 2131689477;
        public static int ic_oi4_round = 2131689478;
        public static int ic_oi5 = 2131689479;
        public static int ic_oi5_background = 2131689480;
        public static int ic_oi5_foreground = 2131689481;
        public static int ic_oi5_round = 2131689482;
        public static int ic_oi6 = 2131689483;
        public static int ic_oi6_background = 2131689484;
        public static int ic_oi6_foreground = 2131689485;
        public static int ic_oi6_round = 2131689486;
        public static int ic_oi_foreground = 2131689487;
        public static int ic_oi_round = 2131689488;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int mobile_navigation = 2131755008;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int auth_card_max_width = 2131165268;
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int home_radius = 2131165343;
    }

    public static final class color {
        private color() {
        }

        public static int white = 2131100643;
        public static int black = 2131099689;

        public static int status_green = 2131100628;
        public static int status_red = 2131100629;
        public static int status_blue = 2131100626;
        public static int status_gray = 2131100627;

        public static int cyan_oiion = 2131099719;

        public static int primary_color = 2131100605;
        public static int secondary_color = 2131100619;
        public static int bg_login = 2131099688;
        public static int border_color = 2131099690;
        public static int device_scan_button = 2131099758;
        public static int alert_info = 2131099678;
        public static int alert_server = 2131099679;
        public static int alert_error = 2131099677;
        public static int alert_warning = 2131099681;
        public static int alert_success = 2131099680;
        public static int alert_arduino = 2131099675;
        public static int alert_bluetooth = 2131099676;
        public static int teal_200 = 2131100636;
        public static int teal_700 = 2131100637;
        public static int purple_200 = 2131100614;
        public static int purple_500 = 2131100615;
        public static int purple_700 = 2131100616;

        public static int home_bg = 2131099771;
        public static int home_card = 2131099774;
        public static int home_border = 2131099772;
        public static int home_text = 2131099777;
        public static int home_muted = 2131099775;
        public static int home_accent = 2131099770;
        public static int home_button_text = 2131099773;
        public static int bottom_nav_text_color = 2131099692;
        public static int bottom_nav_icon_color = 2131099691;
        public static int home_nav_color = 2131099776;
        public static int footer_bg = 2131099765;
        public static int card_bg = 2131099703;
        public static int text_muted = 2131100638;
        public static int spinner_text_color = 2131100625;
        public static int spinner_selected_color = 2131100624;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082694;
    }
}
