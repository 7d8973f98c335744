package cl.lormenex.heartbeat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_radar = 2131165277;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_keywords = 2131427356;
        public static int activity_locate_alert = 2131427357;
        public static int activity_locate_in_progress = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_recover = 2131427361;
        public static int activity_sandbox_voice = 2131427362;
        public static int activity_skill_train = 2131427363;
        public static int activity_train_voice = 2131427364;
        public static int activity_voice_test = 2131427365;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int hb_channel_desc = 2131558436;
        public static int hb_channel_name = 2131558437;

        private string() {}
    }

    public static final class color {
        public static int brand_accent = 2131034145;
        public static int brand_primary = 2131034146;
        public static int muted = 2131034179;
        public static int offline = 2131034182;
        public static int online = 2131034183;
        public static int white = 2131034206;

        private color() {}
    }

    public static final class id {
        public static int badgeVersion = 2131230782;
        public static int btnCloseSession = 2131230786;
        public static int btnEye = 2131230787;
        public static int btnEyePin = 2131230788;
        public static int btnHere = 2131230789;
        public static int btnIniciar = 2131230790;
        public static int btnKeywords = 2131230791;
        public static int btnListen = 2131230792;
        public static int btnLogin = 2131230793;
        public static int btnRec = 2131230794;
        public static int btnReset = 2131230795;
        public static int btnSave = 2131230796;
        public static int btnSearchDevice = 2131230797;
        public static int btnSend = 2131230798;
        public static int btnSkillTrain = 2131230799;
        public static int btnStart = 2131230800;
        public static int btnStop = 2131230801;
        public static int btnTest = 2131230802;
        public static int btnTest1 = 2131230803;
        public static int btnTest2 = 2131230804;
        public static int btnTest3 = 2131230805;
        public static int btnTrainVoice = 2131230806;
        public static int btnUpdate = 2131230807;
        public static int btnVoiceTest = 2131230808;
        public static int etCode = 2131230826;
        public static int etKw1 = 2131230827;
        public static int etKw2 = 2131230828;
        public static int etKw3 = 2131230829;
        public static int etPhone = 2131230830;
        public static int inName = 2131230843;
        public static int inResponse = 2131230844;
        public static int lblConfig = 2131230847;
        public static int lblDevice = 2131230848;
        public static int lblElapsed = 2131230849;
        public static int lblError = 2131230850;
        public static int lblFooter = 2131230851;
        public static int lblFrom = 2131230852;
        public static int lblHeard = 2131230853;
        public static int lblInfo = 2131230854;
        public static int lblLastPing = 2131230855;
        public static int lblListen = 2131230856;
        public static int lblProgress = 2131230857;
        public static int lblResult = 2131230858;
        public static int lblState = 2131230859;
        public static int lblStatus = 2131230860;
        public static int lblTarget = 2131230861;
        public static int lblTest1 = 2131230862;
        public static int lblTest2 = 2131230863;
        public static int lblTest3 = 2131230864;
        public static int linkBack = 2131230867;
        public static int linkForgot = 2131230868;
        public static int linkPrivacy = 2131230869;
        public static int linkTerms = 2131230870;
        public static int pin1 = 2131230885;
        public static int pin2 = 2131230886;
        public static int pin3 = 2131230887;
        public static int pin4 = 2131230888;
        public static int rbSms = 2131230892;
        public static int rbWhatsapp = 2131230893;
        public static int rgMethod = 2131230895;
        public static int skillsList = 2131230917;
        public static int step1 = 2131230924;
        public static int step2 = 2131230925;
        public static int subtitle = 2131230928;
        public static int tvEstado = 2131230953;
        public static int tvLog = 2131230954;
        public static int updateBanner = 2131230958;
        public static int updateText = 2131230959;
        public static int wave = 2131230966;

        private id() {}
    }
}
