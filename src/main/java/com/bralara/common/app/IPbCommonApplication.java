package com.bralara.common.app;

import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.os.PbPlatformManager;

/**
 * What an application using the common library provides.
 */
public interface IPbCommonApplication {

    PbCommonPreferences getCommonPreferences();

    PbPlatformManager getPlatformManager();
}
