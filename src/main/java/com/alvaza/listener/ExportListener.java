package com.alvaza.listener;

/**
 * 导出回调
 */
public interface ExportListener {

    /**
     * 导出开始
     */
    void onExportStart();

    /**
     * 导出进度
     *
     * @param progress 当前进度
     * @param max      最大值
     * @return false to cancel the export
     */
    boolean onExporting(int progress, int max);

    /**
     * 导出结束
     *
     * @param result  result code (&gt;= 0 success)
     * @param extra   extra code
     * @param message error message
     */
    void onExportEnd(int result, int extra, String message);
}
