/*
 * Error codes for failure reports to JavaScript, each pairing a numeric "code" with its fallback
 * "reason" text.
 */
package com.veltenix.esport;

public enum DownErrorCode {
    Error_DownLoad(0, "Error_DownLoad"),//下载失败
    Error_CheckZipMd5(1, "Error_CheckZipMd5"),//zip文件md5对比错误
    Error_UnZip(2, "Error_UnZip"),//解包失败

    ;

    public int value;
    public String str;

    DownErrorCode(int number,String desc) {
        value = number;
        str = desc;
    }
}
