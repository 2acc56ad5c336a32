[playlist]
File1=evening_3.ogg
Title1=Afterglow
Length1=2
NumberOfEntries=1
Version=2
