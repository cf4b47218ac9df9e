/*
 * Serves as a lazy factory for values built from the captured SentryOptions, chosen by classId: 1
 * creates a new JsonSerializer, 0 calls one of the options' helper methods, and any other id calls
 * the other.
 */
package io.sentry;

import io.sentry.util.LazyEvaluator$Evaluator;

public final class SentryOptions$$ExternalSyntheticLambda0
implements LazyEvaluator$Evaluator {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SentryOptions f$0;

    public /* synthetic */ SentryOptions$$ExternalSyntheticLambda0(SentryOptions sentryOptions, int classId) {
        this.$r8$classId = classId;
        this.f$0 = sentryOptions;
    }

    @Override
    public final Object evaluate() {
        int classId = this.$r8$classId;
        SentryOptions sentryOptions = this.f$0;
        switch (classId) {
            default: {
                // Reached for every id other than 0 and 1.
                return SentryOptions.$r8$lambda$qgEBEc4URCRJvlkRDkEMRKtofys(sentryOptions);
            }
            case 1: {
                return new JsonSerializer(sentryOptions);
            }
            // Id 0 has no body of its own and falls through to the return after the switch.
            case 0: 
        }
        return SentryOptions.$r8$lambda$pmuKZ2_G5LzrlDjCWKqlIVz6G9U(sentryOptions);
    }
}
