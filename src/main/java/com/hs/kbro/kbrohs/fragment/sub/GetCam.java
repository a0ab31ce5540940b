/*
 * get returns the camera at SkyView.whichipcam in MyApplication.IpcamList, or null when that index
 * is out of range; schedule returns the first mainIpcamList camera whose human_detect and
 * motion_func both equal 1, or null if none does.
 */
package com.hs.kbro.kbrohs.fragment.sub;

import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.obdenor.SkyView;

public class GetCam
{

	public Ipcam get()
	{
		Ipcam ipcam = null;
		if (SkyView.whichipcam < MyApplication.IpcamList.size() && SkyView.whichipcam >= 0)
		{
			ipcam = MyApplication.IpcamList.get(SkyView.whichipcam);
		}

		return ipcam;
	}

	public Ipcam schedule()
	{
		Ipcam ipcam = null;
        for(Ipcam ipcm:MyApplication.mainIpcamList){
            if(ipcam == null && ipcm.human_detect() == 1 && ipcm.motion_func() == 1){
                ipcam = ipcm;
            }
        }

		return ipcam;
	}
}
