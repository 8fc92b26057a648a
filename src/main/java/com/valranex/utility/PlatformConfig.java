/*
 * Answers the app's platform-dependent questions: ROM file types, settings XML, cheat texts, ROM
 * folder, store page, box-art search text, aspect ratio and ad handling. Each answer comes from
 * comparing the literal tag "PSX" with one platform tag after another, so wherever a method has a
 * PSX branch, that branch is the one taken. The methods are static and keep no state of their own;
 * only the ad flag is stored, through SaveDataManager. Branch sets and fallbacks differ between
 * methods: several fall back to GBC values and have no GBC branch, while others fall back to GBA
 * text or a generic resource.
 */
package com.valranex.utility;

import android.content.Context;
import android.os.Environment;

import com.valranex.EmuEngine;
import com.valranex.SaveDataManager;
import com.matsuemulator.psxlite.R;

public class PlatformConfig {
    /**
     * Starts from the empty string and replaces it only for the NES tag, so with "PSX" the empty
     * string is returned.
     */
    public static String getRemoveAdItemId() {
        String result = "";
        if("PSX".equals("NES")) {
            result = "app_nes_item_remove_ad";
        }
        return result;
    }

    /**
     * Stores the purchase flag as the ad-hidden setting; shouldShowAds reads it back, but only for
     * the NES tag.
     */
    public static void applyOption(Context pContext, boolean isRemoveAdItemPurchased) {
        SaveDataManager saveDataManager;
        // A new SaveDataManager is built from the given context on each call; nothing is cached in
        // this class.
        saveDataManager = new SaveDataManager(pContext);
        saveDataManager.setAdHidden(isRemoveAdItemPurchased);
    }

    public static boolean shouldShowAds(Context pContext) {
        boolean result;
        // For any tag other than NES the stored flag is never read and ads are shown.
        if(!"PSX".equals("NES")) {
            result = true;
        } else {
            SaveDataManager saveDataManager;
            saveDataManager = new SaveDataManager(pContext);
            // Ads show while the saved flag is unset, so a purchase stored through applyOption
            // hides them.
            result = !saveDataManager.isAdHidden();
        }
        return result;
    }

    /**
     * Matches the extension returned by Utility.getExtension against the current platform's list,
     * ignoring case. For "PSX" a name like game.CUE passes the cue test, and with verifyCRC true
     * the answer is then replaced by EmuEngine.checkRom(romPath). Only the PSX branch consults
     * verifyCRC.
     */
    public static boolean isSupportedRom(String romPath, boolean verifyCRC) {
        boolean result = false;
        String ext = Utility.getExtension(romPath);
        if("PSX".equals("WSC")) {
            if (ext.equalsIgnoreCase("ws") || ext.equalsIgnoreCase("wsc")) {
                result = true;
            }
        } else if ("PSX".equals("NES")) {
            if (ext.equalsIgnoreCase("nes") || ext.equalsIgnoreCase("fds")) {
                result = true;
            }
        }
        else if ("PSX".equals("SNES")) {
            if (ext.equalsIgnoreCase("smc") || ext.equalsIgnoreCase("sfc")) {
                result = true;
            }
        }
        else if ("PSX".equals("GBA")) {
            if (ext.equalsIgnoreCase("gba")) {
                result = true;
            }
        }
        else if ("PSX".equals("PCE")) {
            if (ext.equalsIgnoreCase("pce")) {
                result = true;
            }
        }
        else if ("PSX".equals("MD")) {
            if (ext.equalsIgnoreCase("smd") || ext.equalsIgnoreCase("gen") || ext.equalsIgnoreCase("sms") || ext.equalsIgnoreCase("gg")) {
                result = true;
            }
        }
        else if ("PSX".equals("PSX")) {
            if (ext.equalsIgnoreCase("iso") || ext.equalsIgnoreCase("cue") || ext.equalsIgnoreCase("bin")
                    || ext.equalsIgnoreCase("mdf") || ext.equalsIgnoreCase("pbp") || ext.equalsIgnoreCase("toc")
                    || ext.equalsIgnoreCase("bin") || ext.equalsIgnoreCase("mdf") || ext.equalsIgnoreCase("cbn")
                    || ext.equalsIgnoreCase("m3u") || ext.equalsIgnoreCase("img")) {
                result = true;
                // An extension match alone gives true; the content check decides the final value
                // only when asked for.
                if(verifyCRC) {
                    result = (EmuEngine.checkRom(romPath));
                }
            }
        }
        else if ("PSX".equals("N64")) {
            if (ext.equalsIgnoreCase("n64") || ext.equalsIgnoreCase("v64")) {
                result = true;
            }
        }
        else if ("PSX".equals("NDS")) {
            if (ext.equalsIgnoreCase("nds")) {
                result = true;
            }
        }
        else if ("PSX".equals("PSP")) {
            if (ext.equalsIgnoreCase("iso")) {
                result = true;
            }
        }
        else {
            // Fallback for any other tag, including GBC, which has no branch of its own here.
            if (ext.equalsIgnoreCase("gb") || ext.equalsIgnoreCase("gbc")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True for the NES, SNES, PCE, MD and PSX tags, so it is true with "PSX".
     */
    public static boolean supportsPlayerSelect() {
        return "PSX".equals("NES") || "PSX".equals("SNES") || "PSX".equals("PCE") || "PSX".equals("MD") || "PSX".equals("PSX");
    }

    /**
     * Gives the XML that UnitPreferenceFragment loads and re-applies on reset. "PSX" picks
     * preference_unit_psx, and tags without a branch share the generic preference_unit.
     */
    public static int getPreferenceResource() {
        int result;
        if("PSX".equals("GBC")) {
            result = R.xml.preference_unit_gbc;
        } else if("PSX".equals("WSC")) {
            result = R.xml.preference_unit_wsc;
        } else if("PSX".equals("NES")) {
            result = R.xml.preference_unit_nes;
        } else if("PSX".equals("MD")) {
            result = R.xml.preference_unit_md;
        } else if("PSX".equals("PSX")) {
            result = R.xml.preference_unit_psx;
        } else {
            result = R.xml.preference_unit;
        }
        return result;
    }

    /**
     * Returns a string resource id, not text; tags without a branch, including GBC, fall back to
     * the GBC message.
     */
    public static int getCheatHelpMessage() {
        int result;
        if("PSX".equals("WSC")) {
            result = R.string.action_cheat_help_message_wsc;
        } else if("PSX".equals("NES")) {
            result = R.string.action_cheat_help_message_nes;
        } else if("PSX".equals("SNES")) {
            result = R.string.action_cheat_help_message_snes;
        } else if("PSX".equals("GBA")) {
            result = R.string.action_cheat_help_message_gba;
        } else if("PSX".equals("PCE")) {
            result = R.string.action_cheat_help_message_pce;
        } else if("PSX".equals("MD")) {
            result = R.string.action_cheat_help_message_md;
        } else if("PSX".equals("PSX")) {
            result = R.string.action_cheat_help_message_psx;
        } else {
            result = R.string.action_cheat_help_message_gbc;
        }
        return result;
    }

    /**
     * Uses the same branch layout as getCheatHelpMessage, so each platform's sample pairs with its
     * help message.
     */
    public static int getCheatCodeSample() {
        int result;
        if("PSX".equals("WSC")) {
            result = R.string.action_cheat_code_sample_wsc;
        } else if("PSX".equals("NES")) {
            result = R.string.action_cheat_code_sample_nes;
        } else if("PSX".equals("SNES")) {
            result = R.string.action_cheat_code_sample_snes;
        } else if("PSX".equals("GBA")) {
            result = R.string.action_cheat_code_sample_gba;
        } else if("PSX".equals("PCE")) {
            result = R.string.action_cheat_code_sample_pce;
        } else if("PSX".equals("MD")) {
            result = R.string.action_cheat_code_sample_md;
        } else if("PSX".equals("PSX")) {
            result = R.string.action_cheat_code_sample_psx;
        } else {
            result = R.string.action_cheat_code_sample_gbc;
        }
        return result;
    }

    /**
     * Builds an absolute path on external storage that ends with a slash. Each platform folder
     * sits under the fixed ROM root folder, giving <storage>/<root>/psx/ for "PSX", while the
     * fallback folder sits directly under the storage root.
     */
    public static String getRomDirectory() {
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String romRoot = defaultPath + "/RetroVault";
        String result;
        if("PSX".equals("WSC")) {
            result = romRoot + "/wsc/";
        } else if("PSX".equals("NES")) {
            result = romRoot + "/nes/";
        } else if("PSX".equals("SNES")) {
            result = romRoot + "/snes/";
        } else if("PSX".equals("GBA")) {
            result = romRoot + "/gba/";
        } else if("PSX".equals("PCE")) {
            result = romRoot + "/pce/";
        } else if("PSX".equals("MD")) {
            result = romRoot + "/md/";
        } else if("PSX".equals("PSX")) {
            result = romRoot + "/psx/";
        } else if("PSX".equals("N64")) {
            result = romRoot + "/n64/";
        } else if("PSX".equals("NDS")) {
            result = romRoot + "/nds/";
        } else if("PSX".equals("PSP")) {
            result = romRoot + "/psp/";
        } else {
            result = defaultPath + "/VMgbc/";
        }
        return result;
    }

    /**
     * Gives the store listing address for the platform; MD, N64, NDS and PSP have no branch and
     * get the fallback listing.
     */
    public static String getStoreUrl() {
        String result;
        if("PSX".equals("WSC")) {
            result = "https://play.google.com/store/apps/details?id=com.example.wsc";
        } else if("PSX".equals("NES")) {
            result = "https://play.google.com/store/apps/details?id=com.example.nes";
        } else if("PSX".equals("SNES")) {
            result = "https://play.google.com/store/apps/details?id=com.example.snes";
        } else if("PSX".equals("GBA")) {
            result = "https://play.google.com/store/apps/details?id=com.example.gba";
        } else if("PSX".equals("PCE")) {
            result = "https://play.google.com/store/apps/details?id=com.example.pce";
        } else if("PSX".equals("PSX")) {
            result = "https://play.google.com/store/apps/details?id=com.example.psx";
        } else {
            result = "https://play.google.com/store/apps/details?id=com.example.gbc.pro";
        }
        return result;
    }

    /**
     * Returns the resource id of the message for a missing ROM; the GBC text is the fallback.
     */
    public static int getRomNotFoundMessage() {
        int result;
        if("PSX".equals("WSC")) {
            result = R.string.string_not_found_rom_wsc;
        } else if("PSX".equals("GBA")) {
            result = R.string.string_not_found_rom_gba;
        } else if("PSX".equals("NES")) {
            result = R.string.string_not_found_rom_nes;
        } else if("PSX".equals("SNES")) {
            result = R.string.string_not_found_rom_snes;
        } else if("PSX".equals("PCE")) {
            result = R.string.string_not_found_rom_pce;
        } else if("PSX".equals("MD")) {
            result = R.string.string_not_found_rom_md;
        } else if("PSX".equals("PSX")) {
            result = R.string.string_not_found_rom_psx;
        } else {
            result = R.string.string_not_found_rom_gbc;
        }
        return result;
    }

    /**
     * Each query ends with "+", the encoded space in a URL query, so text appended after it forms
     * separate search words.
     */
    public static String getBoxArtQuery() {
        String result;
        if("PSX".equals("GBC")) {
            result = "GameBoy+box+art+";
        } else if("PSX".equals("WSC")) {
            result = "WonderSwan+box+art+";
        } else if("PSX".equals("NES")) {
            result = "NES+box+art+";
        } else if("PSX".equals("SNES")) {
            result = "SNES+box+art+";
        } else if("PSX".equals("PCE")) {
            result = "PCE+box+art+";
        } else if("PSX".equals("MD")) {
            result = "MEGA+DRIVE+box+art+";
        } else if("PSX".equals("PSX")) {
            result = "PS1+box+art+";
        } else {
            result = "Game+Boy+Advance+box+art+";
        }
        return result;
    }

    /**
     * Gives the width term of the screen's aspect ratio, read with getAspectRatioHeight for the
     * same tag: "PSX" gives 4 and the height 3, so 4:3.
     */
    public static int getAspectRatioWidth() {
        int aspectWidth;
        // A switch on a String compares with equals, so the literal selects case "PSX"; unknown
        // tags get 4, which matches the default height of 3.
        switch ("PSX") {
            case "MD":
                aspectWidth = 4;
                break;
            case "NES":
                // Pairs with height 15, so NES is 16:15, about 1.07 units of width per unit of
                // height.
                aspectWidth = 16;
                break;
            case "SNES":
                aspectWidth = 8;
                break;
            case "PCE":
                aspectWidth = 4;
                break;
            case "WSC":
                // WSC at 14:9 and GBC at 10:9 share a height of 9, and GBA gives 3:2.
                aspectWidth = 14;
                break;
            case "GBC":
                aspectWidth = 10;
                break;
            case "GBA":
                aspectWidth = 3;
                break;
            case "PSX":
                aspectWidth = 4;
                break;
            case "N64":
                aspectWidth = 4;
                break;
            case "NDS":
                aspectWidth = 4;
                break;
            case "PSP":
                aspectWidth = 16;
                break;
            default:
                aspectWidth = 4;
                break;
        }
        return aspectWidth;
    }

    /**
     * The height term of the screen's aspect ratio, over getAspectRatioWidth's width term; "PSX"
     * gives 3, for 4:3, the same as the default.
     */
    public static int getAspectRatioHeight() {
        int aspectHeight;
        switch ("PSX") {
            case "MD":
                aspectHeight = 3;
                break;
            case "NES":
                aspectHeight = 15;
                break;
            case "SNES":
                aspectHeight = 7;
                break;
            case "PCE":
                aspectHeight = 3;
                break;
            case "WSC":
                aspectHeight = 9;
                break;
            case "GBC":
                aspectHeight = 9;
                break;
            case "GBA":
                aspectHeight = 2;
                break;
            case "PSX":
                aspectHeight = 3;
                break;
            case "N64":
                aspectHeight = 3;
                break;
            case "NDS":
                aspectHeight = 3;
                break;
            case "PSP":
                // Pairs with width 16 for 16:9, the widest ratio in the two switches.
                aspectHeight = 9;
                break;
            default:
                aspectHeight = 3;
                break;
        }
        return aspectHeight;
    }
}
