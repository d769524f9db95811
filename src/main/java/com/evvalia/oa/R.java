package com.evvalia.oa;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bottom_nav_color=2131099682;
        public static int ic_launcher_background=2131099754;
        public static int oa_bg=2131100408;
        public static int oa_border=2131100409;
        public static int oa_card=2131100410;
        public static int oa_danger=2131100411;
        public static int oa_muted=2131100412;
        public static int oa_tab_active=2131100413;
        public static int oa_tab_inactive=2131100414;
        public static int oa_text=2131100415;
    }

    public static final class dimen {
        private dimen() {}
        public static int oa_gap=2131165973;
        public static int oa_pad=2131165974;
        public static int oa_page_pad=2131165975;
        public static int oa_radius=2131165976;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_avatar=2131230841;
        public static int bg_card=2131230842;
        public static int bg_chip=2131230843;
        public static int bg_chip_on=2131230844;
        public static int bg_fingerprint=2131230845;
        public static int bg_role_tag=2131230846;
        public static int bg_scan_frame=2131230847;
        public static int bg_segment=2131230848;
        public static int bg_segment_item=2131230849;
        public static int ic_fingerprint=2131230889;
        public static int ic_launcher=2131230891;
        public static int ic_launcher_source=2131230892;
        public static int ic_tab_chat=2131230901;
        public static int ic_tab_customers=2131230902;
        public static int ic_tab_me=2131230903;
        public static int ic_tab_orders=2131230904;
        public static int ic_tab_users=2131230905;
        public static int ic_tab_work=2131230906;
        public static int oa_circle_add=2131230978;
        public static int oa_circle_check=2131230979;
        public static int progress_update=2131230980;
    }

    public static final class id {
        private id() {}
        public static int accountDivider=2131296304;
        public static int accountLabel=2131296305;
        public static int areaRow=2131296341;
        public static int avatar=2131296348;
        public static int bottomNav=2131296356;
        public static int btnAddFile=2131296361;
        public static int btnAddPhoto=2131296362;
        public static int btnBack=2131296363;
        public static int btnBackUsers=2131296364;
        public static int btnCancel=2131296365;
        public static int btnChangePass=2131296366;
        public static int btnClose=2131296367;
        public static int btnCreate=2131296368;
        public static int btnDial=2131296369;
        public static int btnFingerprint=2131296370;
        public static int btnLayer=2131296371;
        public static int btnLogin=2131296372;
        public static int btnMap=2131296373;
        public static int btnMeasureArea=2131296374;
        public static int btnMeasureDist=2131296375;
        public static int btnMsg=2131296376;
        public static int btnMyLoc=2131296377;
        public static int btnOk=2131296378;
        public static int btnPickMap=2131296379;
        public static int btnPrimary=2131296380;
        public static int btnRegister=2131296381;
        public static int btnSave=2131296382;
        public static int btnSaveProfile=2131296383;
        public static int btnSecondary=2131296384;
        public static int btnSendSms=2131296385;
        public static int btnSkip=2131296386;
        public static int btnSubmit=2131296387;
        public static int btnUpdateLater=2131296388;
        public static int btnUpdateNow=2131296389;
        public static int chatBubbleMeta=2131296403;
        public static int chatBubbleText=2131296404;
        public static int chatImage=2131296405;
        public static int chatInput=2131296406;
        public static int chatLoc=2131296407;
        public static int chatManage=2131296408;
        public static int chatRecycler=2131296409;
        public static int chatSend=2131296410;
        public static int chatVideo=2131296411;
        public static int chatVoice=2131296412;
        public static int coordText=2131296432;
        public static int createTip=2131296437;
        public static int custAccount=2131296439;
        public static int custAddr=2131296440;
        public static int custName=2131296441;
        public static int custPhone=2131296442;
        public static int datePick=2131296447;
        public static int dayPick=2131296449;
        public static int detailCard=2131296461;
        public static int detailTip=2131296462;
        public static int durationRow=2131296480;
        public static int expenseBox=2131296496;
        public static int expenseDatePick=2131296497;
        public static int fileTip=2131296499;
        public static int filterRow=2131296507;
        public static int filterScroll=2131296508;
        public static int fingerprintBlock=2131296509;
        public static int fingerprintLabel=2131296510;
        public static int fragmentContainer=2131296524;
        public static int imageView=2131296549;
        public static int inputAccount=2131296554;
        public static int inputAddress=2131296555;
        public static int inputAmount=2131296556;
        public static int inputContent=2131296557;
        public static int inputExpAmount=2131296558;
        public static int inputExpRemark=2131296559;
        public static int inputExpTitle=2131296560;
        public static int inputFault=2131296561;
        public static int inputName=2131296562;
        public static int inputNewPass=2131296563;
        public static int inputNewPass2=2131296564;
        public static int inputNickname=2131296565;
        public static int inputOldPass=2131296566;
        public static int inputPass=2131296567;
        public static int inputPassword=2131296568;
        public static int inputPhone=2131296569;
        public static int inputRemark=2131296570;
        public static int inputSmsCode=2131296571;
        public static int inputStore=2131296572;
        public static int inputTitle=2131296573;
        public static int inputUser=2131296574;
        public static int inputUsername=2131296575;
        public static int kindBox=2131296583;
        public static int kindRow=2131296584;
        public static int laborApprove=2131296586;
        public static int laborBox=2131296587;
        public static int laborContent=2131296588;
        public static int laborReject=2131296589;
        public static int laborStatus=2131296590;
        public static int laborSub=2131296591;
        public static int laborTitle=2131296592;
        public static int listHint=2131296601;
        public static int listTools=2131296603;
        public static int loadTip=2131296605;
        public static int mapCoordTip=2131296607;
        public static int mapHint=2131296608;
        public static int mapSearch=2131296609;
        public static int mapView=2131296610;
        public static int meAccountMenu=2131296636;
        public static int meMeta=2131296637;
        public static int meName=2131296638;
        public static int meOtherMenu=2131296639;
        public static int meRole=2131296640;
        public static int menuSub=2131296641;
        public static int menuSwitch=2131296642;
        public static int menuTitle=2131296643;
        public static int menusTitle=2131296644;
        public static int metricLabel=2131296646;
        public static int metricValue=2131296647;
        public static int metricsRow=2131296648;
        public static int moduleContainer=2131296651;
        public static int moduleSub=2131296652;
        public static int moduleTitle=2131296653;
        public static int modulesCol=2131296654;
        public static int nav_chat=2131296686;
        public static int nav_me=2131296687;
        public static int nav_slot1=2131296688;
        public static int nav_slot2=2131296689;
        public static int nav_work=2131296690;
        public static int orderClaim=2131296726;
        public static int orderExtra=2131296727;
        public static int orderFilterRow=2131296728;
        public static int orderFilterScroll=2131296729;
        public static int orderLine1=2131296730;
        public static int orderPeople=2131296731;
        public static int orderStatus=2131296732;
        public static int orderTime=2131296733;
        public static int orderTitle=2131296734;
        public static int peopleRow=2131296748;
        public static int peopleScroll=2131296749;
        public static int photoTip=2131296752;
        public static int pickTitle=2131296753;
        public static int placeholderBody=2131296755;
        public static int placeholderTitle=2131296756;
        public static int previewView=2131296761;
        public static int profileMeta=2131296762;
        public static int profileTip=2131296763;
        public static int projectPick=2131296766;
        public static int recycler=2131296770;
        public static int roleSwitcher=2131296777;
        public static int rowPhone=2131296779;
        public static int rowSub=2131296780;
        public static int rowTag=2131296781;
        public static int rowTitle=2131296782;
        public static int scanHint=2131296788;
        public static int searchInput=2131296795;
        public static int smsCodeRow=2131296819;
        public static int spinArea1=2131296827;
        public static int spinArea2=2131296828;
        public static int spinArea3=2131296829;
        public static int splashTip=2131296830;
        public static int statsKpiGrid=2131296847;
        public static int statsLines=2131296848;
        public static int statsRangeRow=2131296849;
        public static int subTypeLabel=2131296852;
        public static int subTypeRow=2131296853;
        public static int sysGongdan=2131296857;
        public static int sysEvvalia=2131296858;
        public static int sysSwitch=2131296859;
        public static int tabPassword=2131296861;
        public static int tabSms=2131296862;
        public static int tip=2131296893;
        public static int todosCol=2131296897;
        public static int todosTitle=2131296898;
        public static int topBar=2131296901;
        public static int topSubtitle=2131296903;
        public static int updateHint=2131296917;
        public static int updateMessage=2131296918;
        public static int updatePercent=2131296919;
        public static int updateProgress=2131296920;
        public static int updateStatus=2131296921;
        public static int updateTitle=2131296922;
        public static int updateVersion=2131296923;
        public static int workerModeRow=2131296939;
        public static int workerPick=2131296940;
    }

    public static final class layout {
        private layout() {}
        public static int activity_barcode_scan=2131492892;
        public static int activity_image_viewer=2131492893;
        public static int activity_login=2131492894;
        public static int activity_main=2131492895;
        public static int activity_map_pick=2131492896;
        public static int activity_module=2131492897;
        public static int activity_splash_check=2131492898;
        public static int dialog_enable_fingerprint=2131492915;
        public static int dialog_update_available=2131492916;
        public static int dialog_update_progress=2131492917;
        public static int fragment_amap=2131492919;
        public static int fragment_api_list=2131492920;
        public static int fragment_chat_room=2131492921;
        public static int fragment_create_order=2131492922;
        public static int fragment_detail=2131492923;
        public static int fragment_expense_create=2131492924;
        public static int fragment_labor_create=2131492925;
        public static int fragment_labor_list=2131492926;
        public static int fragment_me=2131492927;
        public static int fragment_placeholder=2131492928;
        public static int fragment_profile=2131492929;
        public static int fragment_stats=2131492930;
        public static int fragment_tracks=2131492931;
        public static int fragment_work=2131492932;
        public static int item_chat_bubble=2131492933;
        public static int item_contact_group=2131492934;
        public static int item_contact_person=2131492935;
        public static int item_contact_section=2131492936;
        public static int item_customer_card=2131492937;
        public static int item_labor_card=2131492938;
        public static int item_list_row=2131492939;
        public static int item_me_menu=2131492940;
        public static int item_me_switch=2131492941;
        public static int item_menu_card=2131492942;
        public static int item_metric=2131492943;
        public static int item_module=2131492944;
        public static int item_order_card=2131492945;
        public static int item_section_header=2131492946;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav=2131623936;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131689472;
        public static int ic_launcher_foreground=2131689473;
        public static int ic_launcher_round=2131689474;
    }

    public static final class raw {
        private raw() {}
        public static int pool_alert_fault=2131820544;
        public static int pool_alert_generic=2131820545;
        public static int pool_alert_install=2131820546;
        public static int pool_alert_trunk=2131820547;
    }

    public static final class string {
        private string() {}
        public static int app_name=2131886108;
        public static int tab_chat=2131886270;
        public static int tab_hr=2131886271;
        public static int tab_me=2131886272;
        public static int tab_users=2131886273;
        public static int tab_work=2131886274;
    }

    public static final class style {
        private style() {}
        public static int OaCard=2131951926;
        public static int OaMetricLabel=2131951927;
        public static int OaMetricValue=2131951928;
        public static int OaModuleSub=2131951929;
        public static int OaModuleTitle=2131951930;
        public static int Theme_EvvaliaOa=2131952246;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths=2132082688;
    }
}
