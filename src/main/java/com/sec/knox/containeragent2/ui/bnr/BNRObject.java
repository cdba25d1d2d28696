/*
 * Base for backup and restore steps that report progress: each step maps its own item count onto a
 * slice of the overall percentage, set by SetPercentBase, and pushes changes to BNRWizardService.
 */
package com.sec.knox.containeragent2.ui.bnr;

import android.content.Context;

public abstract class BNRObject {
	
	protected static int CurrentPercent = 0;
	protected Context m_Context = null;
	protected int m_PercentStart = 0;
	protected int m_PercentEnd = 100;
	
	public BNRObject(Context _context) {
		m_Context = _context;
	}
	
	protected void UpdatePecent(String ToastMsg, long _totalCount, long _currentCount) {
		
		int OldPercent = CurrentPercent; 
		// Example: slice 20–60, item 3 of 10 gives 40*3/10+20 = 32. The current percent is static,
		// so it is shared by all steps. _totalCount must not be zero.
		CurrentPercent = (int)((m_PercentEnd - m_PercentStart) * _currentCount / _totalCount) + m_PercentStart;

		if( (ToastMsg != null) || (OldPercent != CurrentPercent)){
			if (BNRWizardService.isSecureFolderBackup) {
				BNRWizardService.CallUISecureFolerUpdate(CurrentPercent, _currentCount, _totalCount);
			} else {
				BNRWizardService.CallUIUpdate(ToastMsg, CurrentPercent);
			}
		}	
	}	

	public void SetPercentBase(int PercentStart, int PercentEnd) {
		m_PercentEnd = PercentEnd;
		m_PercentStart= PercentStart;
	}
}
