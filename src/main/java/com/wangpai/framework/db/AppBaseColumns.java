package com.wangpai.framework.db;

import android.provider.BaseColumns;

/**
 * 各数据表的公共列（_ID）。
 */
public interface AppBaseColumns extends BaseColumns {
}
