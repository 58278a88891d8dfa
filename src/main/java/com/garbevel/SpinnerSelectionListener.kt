package com.garbevel

import android.view.View
import android.widget.AdapterView
import java.util.concurrent.atomic.AtomicReference

class SpinnerSelectionListener(private val selection: AtomicReference<Int?> ):AdapterView.OnItemSelectedListener{override fun onItemSelected(p: AdapterView<*>?,v: View?,pos: Int,id: Long){selection.set(pos)} override fun onNothingSelected(p: AdapterView<*>?){}}
