/*
 * Gives Mod Menu a factory that builds the config screen through the DcmeConfigScreen constructor.
 */
package dev.melvoza.dcme;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return DcmeConfigScreen::new;
    }
}
