/*
 * Maps each AdNetworkFillOption to one of four Blueprint instances that are built once, when the
 * class is initialized, and then shared by every caller. Three of them hold banner configs for the
 * ADMOB and ADAGOGO network ids, each paired with its adapter class, plus a banner PlanTemplate
 * whose step list orders those ids. The fourth has nothing added. getInstance only chooses among
 * these prebuilt objects, so a change made to a returned blueprint is seen by every later caller
 * that passes the same option.
 */
package com.obdaro.android.mln.ads.mediation;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.ConfigurableBlueprint;
import com.obdaro.android.mediation.plans.PlanTemplate;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class BlueprintFactory {

    /**
     * Returned for any option without its own case below; no config or plan template is ever added
     * to it.
     */
    private static final Blueprint emptyBp = new ConfigurableBlueprint();
    private static final Blueprint adagogoAndBackfillBp = setupAdagogoAndBackfill();
    private static final Blueprint backfillBp = setupBackfillOnly();
    private static final Blueprint adagogoBp = setupAdagogoOnly();



    /**
     * A null option fails in checkNotNull with a NullPointerException before the switch is
     * reached.
     */
    public static Blueprint getInstance ( final AdNetworkFillOption option ) {
        Preconditions.checkNotNull( option );
        final Blueprint result;
        switch ( option ) {
            // The default label comes first but catches only the AdNetworkFillOption constants
            // other than the three cases listed after it.
            default:
                result = BlueprintFactory.emptyBp;
                break;
            case DFP_ONLY:
                result = BlueprintFactory.backfillBp;
                break;
            case ADAGOGO_AND_BFILL:
                result = BlueprintFactory.adagogoAndBackfillBp;
                break;
            case ADAGOGO_ONLY:
                result = BlueprintFactory.adagogoBp;
                break;
        }
        return result;
    }

    private static Blueprint setupAdagogoAndBackfill () {
        final ConfigurableBlueprint adagogoBfill = new ConfigurableBlueprint();

        // Each addConfig call passes the network id, the banner type id, the label "default",
        // Jackson's NullNode as the JSON value, and the adapter's canonical class name as a
        // string.
        adagogoBfill.addConfig(AdNetworkType.ADMOB.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                NullNode.getInstance(),
                GoogleMediationAdapter.class.getCanonicalName() );

        adagogoBfill.addConfig(AdNetworkType.ADAGOGO.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                NullNode.getInstance(),
                AdagogoAdapter.class.getCanonicalName() );


        // The step list names the ADAGOGO id first and the ADMOB id second; both ids have a banner
        // config registered just above.
        final ArrayList<String> adagogoBfillSteps = Lists.newArrayList(AdNetworkType.ADAGOGO.getId(), AdNetworkType.ADMOB.getId() );
        adagogoBfill.addPlanTemplate( new PlanTemplate( MediatedAdType.BANNER, adagogoBfillSteps ) );

        return adagogoBfill;

    }
    private static Blueprint setupAdagogoOnly () {
        final ConfigurableBlueprint adagogoOnly = new ConfigurableBlueprint();

        adagogoOnly.addConfig(AdNetworkType.ADAGOGO.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                NullNode.getInstance(),
                AdagogoAdapter.class.getCanonicalName() );

        // A single step, matching the only config added to this blueprint.
        final ArrayList<String> adagogoSteps = Lists.newArrayList(AdNetworkType.ADAGOGO.getId() );
        adagogoOnly.addPlanTemplate( new PlanTemplate( MediatedAdType.BANNER, adagogoSteps ) );

        return adagogoOnly;

    }

    private static Blueprint setupBackfillOnly () {
        final ConfigurableBlueprint bfill = new ConfigurableBlueprint();

        bfill.addConfig(AdNetworkType.ADMOB.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                NullNode.getInstance(),
                GoogleMediationAdapter.class.getCanonicalName() );

        final ArrayList<String> bfillSteps = Lists.newArrayList( AdNetworkType.ADMOB.getId() );
        bfill.addPlanTemplate( new PlanTemplate( MediatedAdType.BANNER, bfillSteps ) );

        return bfill;
    }

}
