package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

// 分组列表 items 的默认 contentType：恒为 null
internal val GroupItemNoContentType: (Question) -> Any? = { null }
