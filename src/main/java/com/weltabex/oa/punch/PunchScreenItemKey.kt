package com.weltabex.oa.punch

// Every project row shares the same content type.
val punchProjectContentType: (PunchProject) -> Any? = { null }
