package com.calvovan.mod.collection4ouya;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2130968576;
		public static final int activity_vertical_margin = 2130968577;
		public static final int ouya_margin = 2130968578;
		public static final int toggle_height = 2130968579;
		public static final int toggle_width = 2130968580;
	}

	public static final class drawable {
		public static final int ic_launcher = 2130837504;
	}

	public static final class id {
		public static final int action_settings = 2131230764;
		public static final int buttonCopyDebug = 2131230759;
		public static final int buttonCopyLogcat = 2131230760;
		public static final int buttonGameList = 2131230726;
		public static final int buttonInstallCWM = 2131230752;
		public static final int buttonInstallFakeSensors = 2131230728;
		public static final int buttonInstallPS = 2131230750;
		public static final int buttonReboot = 2131230762;
		public static final int buttonRebootRecovery = 2131230763;
		public static final int buttonSetVal = 2131230748;
		public static final int editTextScaleVal = 2131230747;
		public static final int pager = 2131230720;
		public static final int radio00 = 2131230746;
		public static final int radio1080 = 2131230741;
		public static final int radio720 = 2131230740;
		public static final int radioGroupForceHDMIResolution = 2131230738;
		public static final int radioGroupOverscanVal = 2131230744;
		public static final int radiona = 2131230745;
		public static final int relativeLayout1 = 2131230721;
		public static final int textViewDebug = 2131230757;
		public static final int textViewDebugDes = 2131230758;
		public static final int textViewDisableAutoUpdate = 2131230736;
		public static final int textViewDisableAutoUpdateDes = 2131230737;
		public static final int textViewGameList = 2131230725;
		public static final int textViewHDMIResolution = 2131230739;
		public static final int textViewInstallFakeSensors = 2131230727;
		public static final int textViewLaunchTaskHack = 2131230754;
		public static final int textViewLaunchTaskHackDes = 2131230755;
		public static final int textViewMogaListenerHook = 2131230723;
		public static final int textViewMogaListenerHookDes = 2131230724;
		public static final int textViewMogaOnNext = 2131230761;
		public static final int textViewOverscan = 2131230743;
		public static final int textViewPSDes = 2131230749;
		public static final int textViewPlayStore = 2131230733;
		public static final int textViewPreserver = 2131230732;
		public static final int textViewPreserverDes = 2131230751;
		public static final int textViewVirtualMouse = 2131230729;
		public static final int toggleButtonDebug = 2131230756;
		public static final int toggleButtonDisableAutoUpdate = 2131230734;
		public static final int toggleButtonHDMIResolution = 2131230735;
		public static final int toggleButtonLaunchTaskHack = 2131230753;
		public static final int toggleButtonMogaListenerHook = 2131230722;
		public static final int toggleButtonOverscan = 2131230742;
		public static final int toggleButtonPlayStore = 2131230730;
		public static final int toggleButtonPreserver = 2131230731;
	}

	public static final class layout {
		public static final int activity_main = 2130903040;
		public static final int fragment_controllermods = 2130903041;
		public static final int fragment_ouyamods = 2130903042;
	}

	public static final class menu {
		public static final int main = 2131165184;
	}

	public static final class string {
		public static final int CopyDebug = 2131034141;
		public static final int CopyLogcat = 2131034142;
		public static final int Debug = 2131034139;
		public static final int DebugDes = 2131034140;
		public static final int DisableAutoUpdate = 2131034119;
		public static final int DisableAutoUpdateDes = 2131034120;
		public static final int FixOverscan = 2131034123;
		public static final int ForceHDMIResolution = 2131034118;
		public static final int GameList = 2131034136;
		public static final int GameListDes = 2131034144;
		public static final int GooglePlayStoreMod = 2131034116;
		public static final int InstallCWM = 2131034131;
		public static final int InstallFakeSensors = 2131034133;
		public static final int InstallFakeSensorsDes = 2131034145;
		public static final int InstallPS = 2131034128;
		public static final int LaunchTaskHack = 2131034147;
		public static final int LaunchTaskHackDes = 2131034148;
		public static final int MogaListenerHook = 2131034134;
		public static final int MogaListenerHookDes = 2131034135;
		public static final int MogaOnNext = 2131034143;
		public static final int MogaPGP = 2131034137;
		public static final int MogaPGPDes = 2131034138;
		public static final int NoValue = 2131034124;
		public static final int PSDes = 2131034127;
		public static final int Preserver = 2131034117;
		public static final int PreserverDes = 2131034130;
		public static final int Reboot = 2131034129;
		public static final int RebootRecovery = 2131034132;
		public static final int ScaleVal00 = 2131034125;
		public static final int SetVal = 2131034126;
		public static final int VirtualMouseDes = 2131034146;
		public static final int action_settings = 2131034114;
		public static final int app_name = 2131034112;
		public static final int app_nameXDA = 2131034113;
		public static final int hello_world = 2131034115;
		public static final int s1080p = 2131034122;
		public static final int s720p = 2131034121;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131099648;
		public static final int AppTheme = 2131099649;
	}
}
