/*
 * Takes timing and message events through its record methods, which return at once unless start
 * has been called first.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.source.SourceMessage;

/********************************************************************************
 * Performance measurement object.
 *
 */
public class PerformanceInfo
{
		/**
		 * Set only by start; nothing clears it afterwards.
		 */
		private boolean started = false;
	
		public PerformanceInfo()
		{
		}
		
		public void start()
		{
			started = true;
		}

		public void setLastRecordDate(long time)
		{
			if ( started == false) return;
		}
		
		/**
		 * Unlike the other record methods, this one does not check the started flag.
		 */
		public void gotMessage( SourceMessage msg)
		{
		}
		
		public void gotTransaction( int len, long startTime, long endTime)
		{
			if ( started == false) return;
		}
		
		public void addDatbaseRetryTime( long datbaseRetryTime)
		{
			if ( started == false) return;
		}		
		
		public void addCommittedTime( long committedTime)
		{
			if ( started == false) return;
		}		
}
