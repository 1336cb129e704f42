package com.syrorio.rts.adminclient;

/**
 * An element whose changes PvAdmObjAttrChangeMgr queues until saveChanges.
 */
interface PiAdmAllowsAttributeChanges
{
}
