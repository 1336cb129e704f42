package com.syrorio.ext.des;

import com.syrorio.rt.util.MetaData;

import java.net.URL;

/**
 * Stores designer objects: a storage MetaData holds an object's parts (DesignMeta,
 * GeneratedCode, ObjectFile, MediaObject) and moves to and from a server URL.
 */
public interface AgiDesObjectStorage
{
	public MetaData createStorageMeta(String type, String subtype, String name, String pkg) throws Exception;

	public void addPart(MetaData storageMeta, String partKind, Object partData) throws Exception;

	public Object getPart(MetaData storageMeta, String partKind) throws Exception;

	public MetaData getContents(URL url, boolean skipClassFile) throws Exception;

	public void putContents(URL parent, String name, MetaData storageMeta) throws Exception;
}
