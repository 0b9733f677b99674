package com.bririro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors

@Composable
fun SearchInput(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 16.sp),
        cursorBrush = SolidColor(AppColors.brand),
        modifier = modifier.background(AppColors.surfaceElevated, RoundedCornerShape(12.dp)),
        decorationBox = { field ->
            Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                if (query.isEmpty()) Text(placeholder, color = AppColors.textTertiary)
                field()
            }
        },
    )
}
