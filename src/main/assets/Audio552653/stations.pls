[playlist]
File1=http://radio.example.com:8000/jazz
Title1=Example Jazz Radio
Length1=-1
File2=http://radio.example.com:8010/news
Title2=Example News Radio
Length2=-1
NumberOfEntries=2
Version=2
