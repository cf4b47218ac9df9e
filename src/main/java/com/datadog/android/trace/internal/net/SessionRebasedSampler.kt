/*
 * Samples spans with a deterministic trace sampler whose rate is the delegate's rate scaled by a
 * session rate read from the span's tags, while the reported sample rate stays the delegate's own.
 */
package com.datadog.android.trace.internal.net

import com.datadog.android.core.sampling.Sampler
import com.datadog.android.trace.DeterministicTraceSampler
import com.datadog.android.trace.api.span.DatadogSpan

internal class SessionRebasedSampler(private val delegate: DeterministicTraceSampler) : Sampler<DatadogSpan> {

    override fun getSampleRate(): Float? {
        return delegate.sampleRate
    }

    override fun sample(item: DatadogSpan): Boolean {
        val span = item
        val baseRate = delegate.sampleRate
        val effectiveRate = computeEffectiveRate(span, baseRate)
        // If scaling leaves the rate unchanged the delegate decides; otherwise a new sampler is
        // built for this span at the scaled rate, e.g. base 50 with tag 20 gives 10.
        return if (effectiveRate == baseRate) {
            delegate.sample(span)
        } else {
            DeterministicTraceSampler(effectiveRate).sample(span)
        }
    }

    private companion object {
        private const val SESSION_SAMPLE_RATE_TAG = "session_sample_rate"

        // Scales the base rate by the span's session sample rate tag (a percentage),
        // clamped to 0..100; without the tag the base rate is used unchanged.
        private fun computeEffectiveRate(span: DatadogSpan, baseRate: Float): Float {
            // A missing tag, or one that is not a Number, gives null here, so the base rate is
            // kept.
            val tagValue = span.context().getTags()[SESSION_SAMPLE_RATE_TAG] as? Number
            val sessionRate = tagValue?.toFloat() ?: return baseRate
            return (baseRate * sessionRate / 100f).coerceIn(0f, 100f)
        }
    }
}
