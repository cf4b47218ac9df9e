package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.updates.task.MCUpdateTask;

import io.sentry.Sentry$$ExternalSyntheticLambda2;

public final class MCAssetZipDeterminationTask extends MCUpdateTask {

	// Public Methods -------------------------------------------------------------------------------------------------

	@Override
	public final void start() {
		super.start();

		new Thread( new Sentry$$ExternalSyntheticLambda2( this, 4 ) ).start();
	}

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCAssetZipDeterminationTask( MCUpdateQueue aUpdateQueue, MCUpdatesResponse aUpdatesResponse ) {
		super( aUpdateQueue, aUpdatesResponse );
	}
}
