/*
 * Shares one instance that fills an MVTemplate with blend effects. fill only delegates to the
 * template's package-private setter, which requires this class to sit in the same package.
 */
package com.alvaza.models.mv;

import com.alvaza.models.BlendEffectObject;

import java.util.List;

/**
 * MV模板管理
 */
public class MVTemplateManager {
    /**
     * Created eagerly when the class loads, so get always returns this same object.
     */
    private static final MVTemplateManager INSTANCE = new MVTemplateManager();

    private MVTemplateManager() {
    }

    public static MVTemplateManager get() {
        return INSTANCE;
    }

    /**
     * Gives the template these blend effects (replacing any it had).
     */
    public void fill(MVTemplate template, List<BlendEffectObject> effects) {
        template.setEffects(effects);
    }
}
