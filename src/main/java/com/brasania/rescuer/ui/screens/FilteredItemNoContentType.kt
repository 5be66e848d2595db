package com.brasania.rescuer.ui.screens

import com.brasania.rescuer.data.model.Question

// 平铺列表 items 的默认 contentType：恒为 null
internal val FilteredItemNoContentType: (Question) -> Any? = { null }
