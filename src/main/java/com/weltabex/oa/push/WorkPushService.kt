/*
 * Empty subclass of the JPush JCommonService; all its behaviour comes from the SDK base class.
 */
package com.weltabex.oa.push

import cn.jpush.android.service.JCommonService

class WorkPushService : JCommonService()
