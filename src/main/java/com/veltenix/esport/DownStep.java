/*
 * Progress stages sent to JavaScript as the numeric "step" field; DownHelper sends only Error,
 * DownLoadZip, FinishUnZipFile, CopyUnZipFile and End.
 */
package com.veltenix.esport;

public enum DownStep {
    DownStep_Error(-1),
    DownStep_None(0),
    DownStep_Start(1),
    DownStep_DownLoadFile(2),//开始下载配置
    DownStep_DownLoadZip(3),//开始下单个Zip包
    DownStep_FinishDownLoadAllZip(4),//下载完所有Zip包
    DownStep_StartUnZipFile(5),//解压单个Zip包
    DownStep_UnZipFile(6),//解压个数变化
    DownStep_FinishUnZipFile(7),//解压完成
    DownStep_CopyUnZipFile(8),//拷贝解压文件到制定目录
    DownStep_End(9);

    public int value;

    DownStep(int number) {
        value = number;
    }
}
