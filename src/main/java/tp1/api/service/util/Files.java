/*
 * Result-returning contract for writing, deleting and reading byte content by file id with a
 * token.
 */
package tp1.api.service.util;

import tp1.Result;

public interface Files {

	public Result<Void> writeFile(String fileId, byte[] data, String token);

	public Result<Void> deleteFile(String fileId, String token);

	public Result<byte[]> getFile(String fileId, String token);

}
