/*
 * Before each request is executed, stores the session's time offset in the signer's TIME_OFFSET
 * attribute, so the signature uses a clock shifted by that offset.
 */
package com.obdania.fontaine.sdk.s3;

import com.obdania.fontaine.service.CurrentSession;

import software.amazon.awssdk.auth.signer.AwsSignerExecutionAttribute;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;

public class ModifyRequestTimeOffsetInterceptor implements ExecutionInterceptor {

    @Override
    public void beforeExecution(Context.BeforeExecution context,
                                ExecutionAttributes executionAttributes) {
        // The session offset is taken as milliseconds and divided by 1000, which truncates; the
        // sign is then flipped, so 5000 gives -5 seconds and 1999 gives -1.
        long timeOffsetByServerTime = CurrentSession.getTimeOffset() / 1000L;
        int timeOffsetSecByClient = -(int) timeOffsetByServerTime;
        // Let the signer use the session's time offset (in seconds) when signing the request
        executionAttributes.putAttribute(
                AwsSignerExecutionAttribute.TIME_OFFSET,
                timeOffsetSecByClient);
    }
}
