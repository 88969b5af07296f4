/*
 * Told the outcome of an ad load: the AdForms ready for display, or an AdError.
 */
package com.elrilor.view.plugplay.loading;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.AdForms;

public interface AdLoadManagerListener {
    void adReadyForDisplay(AdForms ad);

    void failedToLoadAd(AdError error);
}
